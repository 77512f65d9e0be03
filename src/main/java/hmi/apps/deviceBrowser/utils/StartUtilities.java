/*
 * Starts external command lines against a host and keeps each started Process so that stopAll can
 * end it later. A command string is split on whitespace and the host is appended as its last
 * argument. Ping output, with its errors merged in, is fed into a read-only text window by a
 * background thread, while telnet and SSH output is discarded. The process list is the only state
 * shared across threads, and every use of it locks on the list itself.
 */
package hmi.apps.deviceBrowser.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Starts the external applications ping, telnet and SSH. Each command is a command line to which the host is
 * appended.
 */
public class StartUtilities {

    private static final String DEFAULT_PING_CMD = "ping -c 4";
    private static final String DEFAULT_TELNET_CMD = "xterm -e telnet";
    private static final String DEFAULT_SSH_CMD = "xterm -e ssh";

    private String pingCmd = DEFAULT_PING_CMD;
    private String telnetCmd = DEFAULT_TELNET_CMD;
    private String sshCmd = DEFAULT_SSH_CMD;

    private final List<Process> processes = new ArrayList<>();

    public String getPingCmd() {
        return pingCmd;
    }

    /**
     * @param pingCmd
     *            ping command, <code>null</code> keeps the current one
     */
    public void setPingCmd(String pingCmd) {
        // A null argument keeps the current command, so an absent setting leaves the default in
        // place.
        this.pingCmd = pingCmd == null ? this.pingCmd : pingCmd;
    }

    public String getTelnetCmd() {
        return telnetCmd;
    }

    public void setTelnetCmd(String telnetCmd) {
        this.telnetCmd = telnetCmd == null ? this.telnetCmd : telnetCmd;
    }

    public String getSSHCmd() {
        return sshCmd;
    }

    public void setSSHCmd(String sshCmd) {
        this.sshCmd = sshCmd == null ? this.sshCmd : sshCmd;
    }

    private Process start(String cmd, String host, ProcessBuilder.Redirect output) throws IOException {
        // For example "xterm -e ssh" and host h give the arguments xterm, -e, ssh and h; the trim
        // keeps a leading space from producing an empty first argument.
        List<String> command = new ArrayList<>(Arrays.asList(cmd.trim().split("\\s+")));
        command.add(host);
        // Standard error goes to the same place as the output, so ping errors show in its window
        // and telnet or SSH errors are dropped along with their output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        synchronized (processes) {
            processes.add(process);
        }
        return process;
    }

    /**
     * Runs the ping command and shows its output, as it comes, in a window owned by the given one
     */
    public void ping(String host, Window owner) throws IOException {
        Process process = start(pingCmd, host, ProcessBuilder.Redirect.PIPE);
        TextArea output = new TextArea();
        output.setEditable(false);
        Stage stage = new Stage();
        stage.initOwner(owner);
        stage.setTitle("Ping " + host);
        stage.setScene(new Scene(output, 600, 300));
        // Closing the window ends ping, which also ends the reader thread's stream.
        stage.setOnHidden(event -> process.destroy());
        stage.show();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    String text = line + "\n";
                    // The TextArea is updated on the FX thread; each line is captured in its own
                    // variable, so every queued task appends its own text.
                    Platform.runLater(() -> output.appendText(text));
                }
            } catch (IOException ex) {
                // the process has ended
            }
        });
        // A daemon reader does not keep the JVM running after the program ends.
        reader.setDaemon(true);
        reader.start();
    }

    public void telnet(String host) throws IOException {
        start(telnetCmd, host, ProcessBuilder.Redirect.DISCARD);
    }

    public void ssh(String host) throws IOException {
        start(sshCmd, host, ProcessBuilder.Redirect.DISCARD);
    }

    /**
     * Ends all processes that were started
     */
    public void stopAll() {
        synchronized (processes) {
            processes.forEach(Process::destroy);
            processes.clear();
        }
    }
}
