import com.adventnet.util.NativePing;
import java.util.Properties;

/**
 * Pings each host given on the command line (as root):
 *     java -Djava.library.path=target -cp target/classes examples/Ping.java 127.0.0.1 localhost
 */
public class Ping
{
	public static void main(String[] args) throws Exception
	{
		NativePing ping = new NativePing();

		for(String host : args)
		{
			// A fresh Properties per host, so values left by the previous host never show up in
			// this host's line.
			Properties props = new Properties();
			int ret = ping.pingHost(host, 3, 1000, props);
			System.out.println(host + ": " + ret + " packetLoss " + props.getProperty("packetLoss")
				+ " responseTime " + props.getProperty("responseTime"));
		}
		// The LISTENER and SOCKET CHECKER threads are not daemons
		System.exit(0);
	}
}
