/* Stand-in for the vendor printer SDK (no registry serves it). */
package com.telpo.tps550.api.printer;

import com.telpo.tps550.api.TelpoException;

public class BlackBlockNotFoundException extends TelpoException {
}
