/*
 * The host app's part, as an example: hands EscPos the raw bytes of an ESC/POS file, under Robolectric as the
 * Android host. Run it with: mvn -q test -Dtest=PrintFile -Dfile=receipt.bin (without -Dfile, sample.bin here).
 * It is not part of the test suite; the printer stand-in's lines show what the printer was told.
 */
package example;

import com.common.sdk.printer.escpos.EscPos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PrintFile {

	@Test
	public void print() throws Exception {
		// Reads the whole file into memory at once; a relative path such as the default resolves
		// against the working directory, which is the project root under Maven.
		byte[] data = Files.readAllBytes(Paths.get(System.getProperty("file", "example/sample.bin")));
		// Robolectric supplies the application context because no device is present. All the bytes
		// go in one call. EscPosTest expects any command but ESC @ to throw TelpoException before
		// an initialise, so the file should begin with ESC @.
		new EscPos(RuntimeEnvironment.getApplication()).EscPosCommandExe(data);
	}
}
