// Host glue: the launcher's main: starts the game in run/, then runs console lines from standard input until EOF or quit.
package standin.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws IOException {
        Host host = Host.start(Path.of(args.length > 0 ? args[0] : "run"));
        host.takeOutput().forEach(System.out::println);
        System.out.println("[ready] type console lines; " + ServerLines.USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println("> " + line);
            host.send(line).forEach(System.out::println);
            System.out.flush();
            if (line.strip().equals("quit")) {
                return;
            }
        }
        host.stop();
        host.takeOutput().forEach(System.out::println);
    }
}
