/* Stand-in for the vendor printer SDK (no registry serves it). */
package com.telpo.tps550.api;

public class InternalErrorException extends TelpoException {
}
