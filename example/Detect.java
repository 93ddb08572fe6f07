// Example: announce one server, or detect servers, on the local network.
//   java -cp target/classes example/Detect.java server TASKID NAME PORT [SECONDS]
//   java -cp target/classes example/Detect.java client TASKID [SECONDS]
// TASKID "*" makes a client that finds every server.
import BeldaVo.ServerAutoDetect;
import BeldaVo.ServerAutoDetect_Client;
import BeldaVo.ServerAutoDetect_Server;

public class Detect implements ServerAutoDetect.ServerAutoDetect_Listener {

	public static void main(String[] p_Args) throws Exception {
		if (p_Args[0].equals("server")) {
			// NAME is passed as both the server ID and the task name. PORT is the service port
			// being announced. Both sides use the same shared detection port constant, which is
			// how client and server find each other.
			ServerAutoDetect_Server.startServerAutoDetect(p_Args[2], p_Args[1], p_Args[2], ServerAutoDetect.PORT_IP4_LOOPBACK_REMOTE,
				Integer.parseInt(p_Args[3]), "example", "Detect");
			// Starting the announcement returns at once, so the process sleeps for SECONDS (60 by
			// default). It then stops every server announced by this process.
			Thread.sleep(1000L * (p_Args.length > 4 ? Integer.parseInt(p_Args[4]) : 60));
			ServerAutoDetect_Server.stopServerAutoDetect();
		} else {
			// Sets a refresh every second, the lowest time the client accepts.
			ServerAutoDetect_Client.setMutlicastRefreshTime(1000);
			Detect o_Caller = new Detect();
			ServerAutoDetect_Client.startServerAutoDetect(o_Caller, p_Args[1], ServerAutoDetect.PORT_IP4_LOOPBACK_REMOTE);
			// The process listens for SECONDS, 10 by default, while events arrive through the
			// three callbacks below.
			Thread.sleep(1000L * (p_Args.length > 2 ? Integer.parseInt(p_Args[2]) : 10));
			ServerAutoDetect_Client.stopServerAutoDetect(o_Caller, p_Args[1]);
		}
	}

	void print(String p_Event, ServerAutoDetect.DetectedServer p_Server) {
		System.out.println(p_Event + " ID=" + p_Server.getServerID() + " task=" + p_Server.getServerTaskID()
			+ " name=" + p_Server.getServerTaskName() + " computer=" + p_Server.getComputerName()
			+ " port=" + p_Server.getServerPort() + " ip=" + p_Server.getServerIP() + " addresses=" + p_Server.getInetAddresses()
			+ " addition=" + p_Server.getServerAddition() + " project=" + p_Server.getServerProjectName());
	}

	public void eventDetectedServer_Added(ServerAutoDetect.DetectedServer p_Server) { print("Added", p_Server); }
	public void eventDetectedServer_Removed(ServerAutoDetect.DetectedServer p_Server) { print("Removed", p_Server); }
	public void eventDetectedServer_Changed(ServerAutoDetect.DetectedServer p_Server) { print("Changed", p_Server); }
}
