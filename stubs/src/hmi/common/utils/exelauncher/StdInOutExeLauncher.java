/*
 * Replacement of the maker's common library (hmi.common): starts a process and passes its
 * standard output and error on to this program's.
 */
package hmi.common.utils.exelauncher;

import java.io.IOException;

public class StdInOutExeLauncher {

    private final String[] command;

    public StdInOutExeLauncher(String[] command) {
        this.command = command;
    }

    public Process start() throws IOException {
        return new ProcessBuilder(command).inheritIO().start();
    }
}
