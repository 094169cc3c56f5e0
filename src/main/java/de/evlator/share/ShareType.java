/*
 * Targets that ShareAdapter checks, builds contexts for and dispatches.
 */
package de.evlator.share;

public enum ShareType {
    GOOGLEPLUS, EMAIL, DEVICE, WHATSAPP
}
