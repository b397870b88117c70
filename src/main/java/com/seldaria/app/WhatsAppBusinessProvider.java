/*
 * Specializes WhatsAppStatusProvider for the package held in BUSINESS and reports a fixed provider
 * id.
 */
package com.seldaria.app;

public final class WhatsAppBusinessProvider extends WhatsAppStatusProvider {
    public static final String BUSINESS = "com.whatsapp.w4b";

    public WhatsAppBusinessProvider() { super(BUSINESS); }

    @Override
    public String id() { return "whatsapp-business-status-candidate"; }
}
