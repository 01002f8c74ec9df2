/*
 * Mounts a tmpfs from three command-line arguments, runs a directory listing and a free-space
 * report on its root folder at two intervals, writes two files into it, then stops the listing and
 * unmounts.
 */
import com.belriza.tmpfs.Action;
import com.belriza.tmpfs.Tmpfs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/*
	Usage: java -cp target/classes example/TmpfsExample.java <path> <mount point name> <size>
*/
public class TmpfsExample {
	public static void main(String[] args) throws Exception {
		Tmpfs tmpfs;
		try {
			// Missing arguments or a failed mount surface as an exception here, whose message is
			// printed before exiting.
			tmpfs = new Tmpfs(args[0], args[1], args[2]);
			tmpfs.createTmpfs();
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return;
		}
		System.out.println("Mounted: " + tmpfs.getRootFolder());

		Action action = f -> {
			try {
				Files.walk(f.toPath()).map(Path::toFile).forEach(f2 -> System.out.println(f2.getAbsoluteFile() + " - " + f2.length() + " byte"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		};
		tmpfs.addAction(action, 1000);
		tmpfs.addAction(f -> System.out.println("Free: " + f.getFreeSpace() + " byte"), 500);

		Files.write(tmpfs.getRootFolder().toPath().resolve("small.txt"), new byte[10]);
		Files.write(tmpfs.getRootFolder().toPath().resolve("large.txt"), new byte[4096]);
		// Leaves both actions time to run several times.
		Thread.sleep(2500);

		// Actions are removed by position, so index 0 is the listing action added first.
		tmpfs.removeAction(0);
		System.out.println("Removed the listing action");
		Thread.sleep(1000);

		tmpfs.removeTmpfs();
		System.out.println("Unmounted: " + args[0] + "/" + args[1]);
	}
}
