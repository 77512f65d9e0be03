/*
 * Replacement of the maker's network library (hmi.network): HTTP messages over a connected socket.
 */
package hmi.network.http.tunnel;

import hmi.network.http.HttpMessage;

import java.io.IOException;
import java.net.Socket;

public class HttpClientChannel {

    private Socket socket;

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public void write(byte[] data) throws IOException {
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
    }

    public HttpMessage receive() throws IOException {
        return HttpMessage.read(socket.getInputStream());
    }
}
