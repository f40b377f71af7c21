/*
 * Checks that SocketClient.sendMsg throws once the peer has reset the connection, using a plain
 * loopback server.
 */
package my.brinenix;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SocketClientTest {
	@Test
	public void aSendOnALinkThePeerHasResetFails() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			SocketClient client = new SocketClient("127.0.0.1", server.getLocalPort());
			Socket peer = server.accept();
			// Linger on with a time of zero makes close send a reset instead of an orderly close.
			peer.setSoLinger(true, 0);
			peer.close();
			// Gives the reset time to reach the client before it writes.
			Thread.sleep(200);
			boolean failed = false;
			try {
				client.sendMsg("CMD:F.0\n");
			} catch (Exception e) {
				failed = true;
			}
			client.close();
			assertTrue("the send must report the broken link", failed);
		}
	}
}
