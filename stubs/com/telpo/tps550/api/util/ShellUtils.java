/* Stand-in for the vendor printer SDK (no registry serves it): runs a shell command for real. */
package com.telpo.tps550.api.util;

import java.io.IOException;

public class ShellUtils {

	public static class CommandResult {
		/** What the command printed on standard output. */
		public String successMsg;
	}

	public static CommandResult execCommand(String command, boolean isRoot) {
		CommandResult result = new CommandResult();
		try {
			Process process = new ProcessBuilder(isRoot ? "su" : "sh", "-c", command)
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			result.successMsg = new String(process.getInputStream().readAllBytes());
			process.waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}
}
