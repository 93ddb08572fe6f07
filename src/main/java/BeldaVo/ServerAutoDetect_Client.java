/*
 * Finds servers on the local network by sending probe datagrams and collecting their replies,
 * keeping one detection client per server task ID in a shared static registry.
 * startServerAutoDetect and stopServerAutoDetect count caller objects on a client: the first start
 * opens a UDP socket and starts a send thread and a receive thread, and removing the last caller
 * closes the socket so both loops end. Each cycle, the send thread probes loopback, the broadcast
 * addresses of interfaces that are up, and the IPv6 multicast group, then sleeps. The receive
 * thread turns matching replies into DetectedServer entries. At the end of each cycle the send
 * thread sorts those entries into added, removed and changed, and notifies the registered
 * listeners.
 */
package BeldaVo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;


/**
 * Instances are normally obtained through startServerAutoDetect, so that one client exists per
 * task ID. Two lock objects guard the instance state: m_SyncListeners covers callers and
 * listeners, and m_SyncDetectedServers covers the detected server lists.
 */
public class ServerAutoDetect_Client {

	
	//##################################################################################################
	
	  //S T A T I C  M E M B E R S
	
	 public static int                                s_MulticastZyclusTime      = 5000;
	 /**
	  * Registry of clients, holding at most one per task ID because addServerAutoDetect_Client,
	  * the only method that adds, checks for an existing ID first; it is read and changed only
	  * while holding s_SyncServerAutoDetectClients.
	  */
	 public static ArrayList<ServerAutoDetect_Client> s_ServerAutoDetect_Clients = new ArrayList<ServerAutoDetect_Client>();
	 /**
	  * Lock for the registry; the static methods call each other while holding it, which works
	  * because Java monitors are reentrant.
	  */
	 public static final Object                       s_SyncServerAutoDetectClients = new Object();
	 public static InetAddress s_MulticastGroup_IP6;

	  //S T A T I C  M E T H O D E S
	

	//#################################################
	//public methods to start stop a server auto detect
	
	 
     /**
     * start a server detection caller object istn of a list all callers are need to stop a auto detection
     * @param p_CallerObject
     * @param p_ServerTaskID
     */ 
	 static public ServerAutoDetect_Client startServerAutoDetect(Object p_CallerObject, String p_ServerTaskID, int p_LoopbackPort) {
		   // A null or empty task ID is replaced, so callers that omit it share the client that
		   // accepts replies from any task.
		   if(p_ServerTaskID == null || p_ServerTaskID.length() <= 0) 	p_ServerTaskID = ServerAutoDetect.SEARCH_ALL_SERVERS;
		   ServerAutoDetect_Client o_ServerAutoDetect_Client = null;	 
           // Lookup, creation and start happen under one lock, so two callers racing with the same
           // task ID cannot create two clients.
           synchronized(s_SyncServerAutoDetectClients) {
        	   o_ServerAutoDetect_Client = getServerAutoDetect_Client(p_ServerTaskID);
        	   if(o_ServerAutoDetect_Client != null) {
        		   //The detection exists, add the caller and start it if it is not running
        		   o_ServerAutoDetect_Client.startDetection(p_CallerObject);
        	   } else {
        		   //Create task
        		   o_ServerAutoDetect_Client = new ServerAutoDetect_Client(p_ServerTaskID, p_LoopbackPort);
        		   addServerAutoDetect_Client(o_ServerAutoDetect_Client);
        		   o_ServerAutoDetect_Client.startDetection(p_CallerObject);
        	   }
           }
		   // The returned client gives access to the detected server list and to listener
		   // registration.
		   return o_ServerAutoDetect_Client;
	 }//startServerAutoDetect
	 /**
	  * get a ServerAutoDetect_Client if exist
	  * @param p_ServerTaskID
	  * @return
	  */
	  public static ServerAutoDetect_Client getServerAutoDetect_Client(String p_ServerTaskID) {
		  // A null ID matches nothing; otherwise a linear search compares with equals and returns
		  // the first client with that task ID.
		  if(p_ServerTaskID == null) return null;
		  synchronized(s_SyncServerAutoDetectClients) {
			  for(int intClient=0; intClient < s_ServerAutoDetect_Clients.size(); intClient++ ) {
				  ServerAutoDetect_Client o_ServerAutoDetect_Client = s_ServerAutoDetect_Clients.get(intClient);
				  if(p_ServerTaskID.equals(o_ServerAutoDetect_Client.getServerTaskID())) {
					  return o_ServerAutoDetect_Client;
				  }
			  }
		  }//synchronized(s_SyncServerAutoDetectClients)
		  return null;
	  }//getServerAutoDetect_Client
	  
	  /**
	   * Index access for walking the registry; a negative index or one past the end gives null
	   * instead of throwing.
	   */
	  public static ServerAutoDetect_Client getServerAutoDetect_Client(int p_Index) {
		  if(p_Index < 0) return null;
		  synchronized(s_SyncServerAutoDetectClients) {
			  if(p_Index >= s_ServerAutoDetect_Clients.size()) return null;
			  return s_ServerAutoDetect_Clients.get(p_Index);
		  }//synchronized(s_SyncServerAutoDetectClients)
	  }

	  public static void stopServerAutoDetect_All() {
		  ArrayList<ServerAutoDetect_Client> o_ServerAutoDetect_Clients =null;
		  synchronized(s_SyncServerAutoDetectClients) {
			  // The registry is copied and emptied under the lock, then each client is stopped
			  // outside it, so closing sockets does not happen while other threads wait for the
			  // registry.
			  o_ServerAutoDetect_Clients = new ArrayList<ServerAutoDetect_Client>(s_ServerAutoDetect_Clients.size());
			  o_ServerAutoDetect_Clients.addAll(s_ServerAutoDetect_Clients);
			  s_ServerAutoDetect_Clients.clear();
		  }

		  for(int intServer=0; intServer < o_ServerAutoDetect_Clients.size(); intServer++) {
			  ServerAutoDetect_Client o_ServerAutoDetect_Client = o_ServerAutoDetect_Clients.get(intServer);
			  // stopDetectionAll drops every caller at once, regardless of how many had called
			  // start.
			  o_ServerAutoDetect_Client.stopDetectionAll();
		  }
	  }//stopServerAutoDetect_All
	  
	
     /**
     * end a server detection caller object istn of a list all callers are need to stop a auto detection
     * @param p_CallerObject
     * @param p_ServerTaskID
     */ 
	 static public ServerAutoDetect_Client stopServerAutoDetect(Object p_CallerObject, String p_ServerTaskID) {
		   // Same default as in startServerAutoDetect, so a stop without a task ID reaches the
		   // client that a start without one created.
		   if(p_ServerTaskID == null || p_ServerTaskID.length() <= 0) 	p_ServerTaskID = ServerAutoDetect.SEARCH_ALL_SERVERS;
		   ServerAutoDetect_Client o_ServerAutoDetect_Client = null;
		   synchronized(s_SyncServerAutoDetectClients) {
			  if(p_ServerTaskID != null) {
				  o_ServerAutoDetect_Client = getServerAutoDetect_Client(p_ServerTaskID);
				  if(o_ServerAutoDetect_Client != null) {
					  // Detection stops only when the last caller is removed. Then the client leaves
					  // s_ServerAutoDetect_Clients, so a later start creates a new one.
					  o_ServerAutoDetect_Client.stopDetection(p_CallerObject);
					  // Example: two callers started the task; the first stop leaves one caller
					  // and the flag false, so the client stays registered; the second stop leaves
					  // zero, sets the flag, and the client is unregistered.
					  if(o_ServerAutoDetect_Client.m_StopAutoDetect) removeServerAutoDetect_Client(p_ServerTaskID);
				  }
			  } 
		   }
		   return o_ServerAutoDetect_Client;
	 }//stopServerAutoDetect
	 
	  /**
	   * Called only from startServerAutoDetect under the same lock; if a client with the same task
	   * ID is already registered, that one is returned and the argument is not added.
	   */
	  private static ServerAutoDetect_Client addServerAutoDetect_Client(ServerAutoDetect_Client p_ServerAutoDetect_Client) {
		  if(p_ServerAutoDetect_Client == null) return null;
		  synchronized(s_SyncServerAutoDetectClients) {
			  ServerAutoDetect_Client o_ServerAutoDetect_Client = getServerAutoDetect_Client(p_ServerAutoDetect_Client.getServerTaskID());
			  if(o_ServerAutoDetect_Client != null) return o_ServerAutoDetect_Client;
			  s_ServerAutoDetect_Clients.add(p_ServerAutoDetect_Client);
			  return p_ServerAutoDetect_Client;
		  }//synchronized(s_SyncServerAutoDetectClients)
	  }//addServerAutoDetect_Client

	  /**
	   * Returns the client that was unregistered, or null when the ID is null or not in the
	   * registry.
	   */
	  private static ServerAutoDetect_Client removeServerAutoDetect_Client(String p_TaskID) {
		  if(p_TaskID == null) return null;
		  ServerAutoDetect_Client o_ServerAutoDetect_Client = null;
		  synchronized(s_SyncServerAutoDetectClients) {
			  o_ServerAutoDetect_Client = getServerAutoDetect_Client(p_TaskID);
			  if(o_ServerAutoDetect_Client != null) {
				  s_ServerAutoDetect_Clients.remove(o_ServerAutoDetect_Client);
			  }//if(o_ServerAutoDetect_Client != null)
		  }//synchronized(s_SyncServerAutoDetectClients)
		  return o_ServerAutoDetect_Client;
	  }//removeServerAutoDetect_Client
	//##################################################################################################
	
	 
	
		public static void setMutlicastRefreshTime(int p_Milliseconds) {
			// Clamped to 1000..60000 ms, so 500 becomes 1000 and 90000 becomes 60000. Each client
			// copies the value only in initMembers, so running clients keep their old cycle time.
			if(p_Milliseconds < 1000) p_Milliseconds = 1000;
			if(p_Milliseconds > 60000) p_Milliseconds = 60000;
			s_MulticastZyclusTime = p_Milliseconds;
		}

		//**********************************************************************************************
		//M E M B E R S
		public static boolean DEBUGON = false;

		/**
		 * Objects that called startDetection, each kept once; detection stops when this list
		 * becomes empty. Guarded by m_SyncListeners.
		 */
		private ArrayList<Object> m_CallerObjects;

		//Detected Server & Listener
		private ArrayList<ServerAutoDetect.DetectedServer>          m_DetectedServers;
		/**
		 * Servers first seen in the cycle that multicastZyclusEnd last evaluated; rebuilt from
		 * scratch at each cycle end.
		 */
		private ArrayList<ServerAutoDetect.DetectedServer> m_DetectedServers_Added;
		/**
		 * Servers no longer detected at the last cycle end; they are taken out of
		 * m_DetectedServers before listeners are told.
		 */
		private ArrayList<ServerAutoDetect.DetectedServer> m_DetectedServers_Removed;
		/**
		 * Servers still present whose content changed; their change flag is reset when they are
		 * put here, so each change is reported once.
		 */
		private ArrayList<ServerAutoDetect.DetectedServer> m_DetectedServers_Changed;
		/**
		 * Guards m_DetectedServers and the three per-cycle lists while they are built.
		 */
		private final Object                                        m_SyncDetectedServers = new Object();	

		/**
		 * Task ID sent in each probe and used to filter replies, or SEARCH_ALL_SERVERS to accept
		 * every reply.
		 */
		private String        m_ServerTaskID;
		/**
		 * Destination port of the loopback probe, which is sent only when the OS name contains
		 * nix, nux or mac.
		 */
		private int           m_Server_LoopbackPort;
		
		/**
		 * Sleep time of the send thread per cycle, fixed at construction from
		 * s_MulticastZyclusTime.
		 */
		private int                                        m_MulticastZyclusTime;
		/**
		 * Created once by checkRunnables and reused when detection restarts; each start wraps them
		 * in new threads.
		 */
		private Runnable                                   m_Runnable_Send;
		private Runnable                                   m_Runnable_Receive;
		/**
		 * Kept so that a restart can interrupt the send thread's sleep and join both threads
		 * before new ones start.
		 */
		private Thread                                     m_ThreadSend;
		private Thread                                     m_ThreadReceive;
		/**
		 * True from startDetection until a loop ends; together with m_StopAutoDetect it decides
		 * whether a start must launch new threads.
		 */
		private boolean                                    m_ServerAutodetectIsRunning;	

		/**
		 * One socket is shared by both threads: probes go out from it and the receive thread reads
		 * on the same local port, so replies sent back to a probe's source address arrive there.
		 * Closing it is how a stop ends the receive thread.
		 */
		private DatagramSocket                             m_DatagramSocket;
		/**
		 * Loop condition of both threads. It is set by the stop methods and by the receive thread
		 * when receive fails, and reset in startDetection before new threads start.
		 */
		private boolean                                    m_StopAutoDetect;

		/**
		 * All registered listeners, each of which is told of every add, remove and change.
		 */
		private ArrayList<ServerAutoDetect.ServerAutoDetect_Listener>       m_ServerAutoDetect_Listeners;
		/**
		 * Listeners added since the last cycle end. At that end they first get an added event for
		 * every server already known, then this list is cleared.
		 */
		private ArrayList<ServerAutoDetect.ServerAutoDetect_Listener>       m_NewServerAutoDetect_Listeners;
		/**
		 * Guards the caller list and both listener lists; addCallerObject calls
		 * addServerAutoDetectListener while holding it, which relies on reentrant locking.
		 */
		private final Object                                        m_SyncListeners = new Object();		
		//##############################################################################################
		//METHODES

		

	   public ServerAutoDetect_Client(String p_ServerTaskID, int p_LoopBackPort) {
		   initMembers();
		   // A null task ID falls back to SEARCH_ALL_SERVERS; an empty string is kept as is here,
		   // unlike in startServerAutoDetect.
		   if(p_ServerTaskID == null) {
			   m_ServerTaskID = ServerAutoDetect.SEARCH_ALL_SERVERS;
		   } else {
               m_ServerTaskID = p_ServerTaskID;   
		   }
		   // Used only as the destination port of the loopback probe.
		   m_Server_LoopbackPort = p_LoopBackPort;
	   }

	   private void initMembers() {
		   m_CallerObjects               = new ArrayList<Object>();

		   m_ServerAutoDetect_Listeners     = new ArrayList<ServerAutoDetect.ServerAutoDetect_Listener>();
		   m_NewServerAutoDetect_Listeners  = new ArrayList<ServerAutoDetect.ServerAutoDetect_Listener>();

		   m_DetectedServers         = new ArrayList<ServerAutoDetect.DetectedServer>();
		   m_DetectedServers_Added   = new ArrayList<ServerAutoDetect.DetectedServer>();
		   m_DetectedServers_Removed = new ArrayList<ServerAutoDetect.DetectedServer>();
		   m_DetectedServers_Changed = new ArrayList<ServerAutoDetect.DetectedServer>();

		   m_StopAutoDetect = false;
		   m_ServerAutodetectIsRunning = false;
		   m_MulticastZyclusTime        = s_MulticastZyclusTime;	   
	   }//initMembers

	   public String getServerTaskID() { return m_ServerTaskID; }
	   
	   /**
	    * MultiCast Zyclus  
	    */
	   public void multicastZyclusStart() {
		   // Called by the send thread before it sends the probes of a cycle, marking the start of
		   // the window that multicastZyclusEnd later evaluates.
		   synchronized(m_SyncDetectedServers) {
			   for(int intServer=0; intServer < m_DetectedServers.size(); intServer++) {
				   ServerAutoDetect.DetectedServer o_DetectedServer = m_DetectedServers.get(intServer);
				   o_DetectedServer.multicastZyclusStart();
			   }//for(int intServer=0; intServer < m_DetectedServers.size(); intServer++)
		   }//synchronized(m_SyncDetectedServers)
	   }//multicastZyclusStart

	   public void multicastZyclusEnd() {
		   synchronized(m_SyncDetectedServers) {
			   // The per-cycle lists are rebuilt from scratch, so they describe only this cycle's
			   // outcome.
			   m_DetectedServers_Added.clear();
			   m_DetectedServers_Changed.clear();
			   m_DetectedServers_Removed.clear();
			   for(int intServer=0; intServer < m_DetectedServers.size(); intServer++) {
				   ServerAutoDetect.DetectedServer o_DetectedServer = m_DetectedServers.get(intServer);
				   o_DetectedServer.multicastZyclusEnd();
				   // Classification is exclusive and ordered: a new server is reported as added
				   // even if it also changed, a server not detected in this cycle is removed, and
				   // only the remaining ones are checked for a change.
				   if(o_DetectedServer.isNew()) {
					   m_DetectedServers_Added.add(o_DetectedServer);
				   } else {
					   if(!o_DetectedServer.IsDetected()) {
						   m_DetectedServers_Removed.add(o_DetectedServer);
					   } else {
						   if( o_DetectedServer.isChanged()) {
							   m_DetectedServers_Changed.add(o_DetectedServer);
							   // Resetting the flag here means the next cycle reports only changes
							   // made after this one.
							   o_DetectedServer.setContentChanged(false);
						   }//if( o_DetectedServer.isChanged())
					   }//else
				   }//else		   
			   }//for(int intServer=0; intServer < m_DetectedServers.size(); intServer++)
			   //remove server in List, listeners are notified below
			   for(int intServer=0; intServer < m_DetectedServers_Removed.size(); intServer++) {
				   // Removal happens after the scan rather than inside it, so the index loop over
				   // m_DetectedServers does not skip entries.
				   ServerAutoDetect.DetectedServer o_DetectedServer = m_DetectedServers_Removed.get(intServer);
				   m_DetectedServers.remove(o_DetectedServer);
			   }//for(int intServer=0; intServer < m_DetectedServers_Removed.size(); intServer++)
		   }//synchronized(m_SyncDetectedServers)

		   // Checked under the lock first, so the copy below is made only when listeners are
		   // pending.
		   boolean boolNewListenersAdded = false;
		   synchronized(m_SyncListeners) {
			   if(m_NewServerAutoDetect_Listeners.size() > 0) {
				   boolNewListenersAdded = true;} 
		   }//synchronized(m_SyncListeners)

		   if(boolNewListenersAdded) {
			   //if added listener, notyfy currently added servers to this listener(s)
			   ArrayList<ServerAutoDetect.ServerAutoDetect_Listener> o_NewServerAutoDetect_Listeners = null;
			   synchronized(m_SyncListeners) {
				   // Pending listeners are copied and cleared in one locked step, so a listener
				   // added meanwhile waits for the next cycle end instead of being lost.
				   o_NewServerAutoDetect_Listeners = new ArrayList<ServerAutoDetect.ServerAutoDetect_Listener>(m_NewServerAutoDetect_Listeners.size());
				   o_NewServerAutoDetect_Listeners.addAll(m_NewServerAutoDetect_Listeners);
				   m_NewServerAutoDetect_Listeners.clear();
			   }//synchronized(m_SyncListeners)
			   for(int intListener=0; intListener < o_NewServerAutoDetect_Listeners.size(); intListener++) {
				   ServerAutoDetect.ServerAutoDetect_Listener o_Listener = o_NewServerAutoDetect_Listeners.get(intListener);
				   if(o_Listener == null) continue;
				   for(int intDetectedServer=0; intDetectedServer < getDetectedServerCount(); intDetectedServer++) {
					   ServerAutoDetect.DetectedServer o_DetectedServer = getDetectedServer(intDetectedServer);
					   // Servers in m_DetectedServers_Added are skipped because the loop below
					   // reports them to every listener, new ones included. Example: with A and B
					   // known and C new in this cycle, a new listener gets A and B here and C
					   // below, each once.
					   if(!m_DetectedServers_Added.contains(o_DetectedServer))
						   o_Listener.eventDetectedServer_Added(o_DetectedServer);
				   }
			   }//for(int intListener=0; intListener < o_NewServerAutoDetect_Listeners.size(); intListener++)
		   }//if(boolNewListenersAdded)

		   // Listeners are called outside m_SyncDetectedServers, in the order added, removed,
		   // changed. They run on the send thread, so a slow listener delays the next probe cycle.
		   for(int intDetectedServer=0; intDetectedServer < m_DetectedServers_Added.size(); intDetectedServer++) {
			   ServerAutoDetect.DetectedServer o_DetectedServer = m_DetectedServers_Added.get(intDetectedServer);
			   notifyDetectedServerAdded(o_DetectedServer);
		   }
		   for(int intDetectedServer=0; intDetectedServer < m_DetectedServers_Removed.size(); intDetectedServer++) {
			   ServerAutoDetect.DetectedServer o_DetectedServer = m_DetectedServers_Removed.get(intDetectedServer);
			   notifyDetectedServerRemoved(o_DetectedServer);
		   }
		   for(int intDetectedServer=0; intDetectedServer < m_DetectedServers_Changed.size(); intDetectedServer++) {
			   ServerAutoDetect.DetectedServer o_DetectedServer = m_DetectedServers_Changed.get(intDetectedServer);
			   notifyDetectedServerChanged(o_DetectedServer);
		   } 
	   }//multicastZyclusEnd
	   
	  
		/**
		 * The caller is recorded even when detection is already running. Only a start while it is
		 * not running, or stopped, creates the socket and the threads.
		 */
		public void startDetection(Object p_CallerObject) {
			// A null caller neither registers nor starts detection.
			if(p_CallerObject == null) return;
			addCallerObject(p_CallerObject);
			// Already running and not asked to stop: the new caller just shares the existing
			// loops.
			if(m_ServerAutodetectIsRunning && !m_StopAutoDetect) return;
			// The threads of a stopped run may still be ending, the send thread asleep in its cycle.
			// They are woken and waited for, so only one send and one receive loop run.
			try {
				// m_ThreadReceive is set together with m_ThreadSend, so checking one is enough;
				// the receive thread's join ends once its receive has failed on the socket the
				// stop closed.
				if(m_ThreadSend != null) { m_ThreadSend.interrupt(); m_ThreadSend.join(); m_ThreadReceive.join(); }
			} catch(Exception e) {}
			m_ServerAutodetectIsRunning = true; 
			
			//Create Socket		    
			try {   

			  // Without a port argument the socket binds to a free local port on the wildcard
			  // address.
			  m_DatagramSocket = new DatagramSocket();		             	   
         
			} catch(Exception e) {
				if(DEBUGON) System.out.println(getClass().getName() + "Error can't create DatagramSocket: " + e.getMessage());	
				// The caller is taken back out of m_CallerObjects, so a failed start does not
				// count as a caller.
				m_ServerAutodetectIsRunning = false;
				synchronized(m_SyncListeners) {
					m_CallerObjects.remove(p_CallerObject);
				}//synchronized(m_SyncListeners)
				return;
			}

			// The runnables read fields such as m_DatagramSocket each time they use them, so the
			// reused runnables pick up the new socket.
			checkRunnables();
			// The flag is cleared only after the socket exists and just before the threads start,
			// so neither new loop sees the old stop request.
			m_StopAutoDetect = false;
			m_ThreadReceive = new Thread(m_Runnable_Receive, this.getClass().getName());
			m_ThreadSend    = new Thread(m_Runnable_Send, this.getClass().getName());
			m_ThreadReceive.start();
			m_ThreadSend.start();      
          
		}//start

		private void addCallerObject(Object p_CallerObject) {
			if(p_CallerObject == null) return;
			synchronized(m_SyncListeners) {
				// A caller added twice is kept once, so one stopDetection removes it completely.
				if(m_CallerObjects.contains(p_CallerObject)) return;
				m_CallerObjects.add(p_CallerObject);
				//Add Central Listeners
				if(p_CallerObject instanceof  ServerAutoDetect.ServerAutoDetect_Listener) {
					// A caller that implements the listener interface is registered as a listener
					// too, and gets an added event for every already known server at the next
					// cycle end.
					addServerAutoDetectListener(( ServerAutoDetect.ServerAutoDetect_Listener)p_CallerObject);
				}
			}//synchronized(m_SyncListeners)
		}//addCallerObject


		private int removeCallerObject(Object p_CallerObject) {
			synchronized(m_SyncListeners) {
				// A null caller changes nothing and the current count is returned, so
				// stopDetection(null) stops detection only if no caller is left.
				if(p_CallerObject == null) return m_CallerObjects.size();
				if(m_CallerObjects.contains(p_CallerObject)) {
					m_CallerObjects.remove(p_CallerObject);
					if(p_CallerObject instanceof  ServerAutoDetect.ServerAutoDetect_Listener) {
						// Removing the caller also unregisters it as a listener, so it gets no
						// further events.
						removeServerAutoDetectListener(( ServerAutoDetect.ServerAutoDetect_Listener)p_CallerObject);
					}//ServerAutoDetect.ServerAutoDetect_Listener
				}//if(m_CallerObjects.contains(p_CallerObject))
				// The count after removal drives stopDetection: zero means stop.
				return m_CallerObjects.size();
			}//synchronized(m_SyncListeners)
		}//removeCallerObject

		private void checkRunnables() {
			// The receive loop blocks on the socket and ends when m_StopAutoDetect is set,
			// normally through the exception that closing the socket causes.
			if(m_Runnable_Receive == null) m_Runnable_Receive = new Runnable() {
			   public void run() {
				          String stringAnswerServerID   = null;
				          String stringAnswerServerTaskID   = null;
				          String stringAnswerServerTaskName = null;		   
			              String stringAnswerComputerName   = null;	
				  		  String stringAnswerClientIP= null;
						  String stringServerAddition = null;
						  String stringServerProjectName = null;
			              int    intAnswerServerPortConnected  = 0;
			              // One buffer is reused for every packet. A new DatagramPacket each round
			              // resets the length to the full buffer, because receive shrinks a
			              // packet's length to the size of the datagram it got.
			              byte[] byteArray_Received   = new byte[ServerAutoDetect.BYTEBUFFERSIZE]; 
                          while(!m_StopAutoDetect) {
                        	  DatagramPacket o_AnswerDatagramPacket = new DatagramPacket(byteArray_Received, byteArray_Received.length);

	                          try {
	            		    	 m_DatagramSocket.receive(o_AnswerDatagramPacket);        		    	                                                     
	                          } catch(SocketTimeoutException e_SocketTimeoutException) {
	                        	  // A timeout only leads to the next wait.
	                        	  o_AnswerDatagramPacket=null;
	                          } catch(Exception e) {
  	                		     // Any other failure, including the one from a closed socket, ends
  	                		     // both loops through the shared flag.
  	                		     m_StopAutoDetect = true;
  	                		     o_AnswerDatagramPacket = null;
	                          }
                          String stringMessage = null;
		                  if(o_AnswerDatagramPacket== null) continue;
				          try {				        	  			        	 
				        	  // Only the received range of the shared buffer is decoded with
				        	  // ServerAutoDetect.CHARSET, and surrounding whitespace is trimmed.
				        	  stringMessage = new String(o_AnswerDatagramPacket.getData(),o_AnswerDatagramPacket.getOffset(),o_AnswerDatagramPacket.getLength(),ServerAutoDetect.CHARSET).trim();
				          } catch(Exception e) {
        		             continue;
				          }						      
				          try {
                           // Datagrams without the PRECODE prefix are ignored.
                           if(!stringMessage.startsWith(ServerAutoDetect.PRECODE)) continue;
				          } catch(Exception e) {
			                 continue;
			              }
				          // String.split treats SEPERATOR as a regular expression and drops
				          // trailing empty fields, which can bring a reply below the minimum field
				          // count.
				          String[] o_StringMessageParts = stringMessage.split(ServerAutoDetect.SEPERATOR);

				          // Reply layout: 0 prefix, 1 task ID, 2 task name, 3 server ID, 4
				          // computer name, 5 port, 6 client IP, then optional 7 addition and 8
				          // project name. Replies with fewer than 7 fields are ignored.
				          if(o_StringMessageParts.length<7) continue;
				          stringAnswerServerTaskID = o_StringMessageParts[1];
				          // With a specific task ID, replies from other tasks are ignored; with
				          // SEARCH_ALL_SERVERS, every reply passes.
				          if(!ServerAutoDetect.SEARCH_ALL_SERVERS.equals(m_ServerTaskID) &&
				        	 !m_ServerTaskID.equals(stringAnswerServerTaskID)) continue;
				                
				          stringAnswerServerTaskName = o_StringMessageParts[2];
				          stringAnswerServerID       = o_StringMessageParts[3];
				          stringAnswerComputerName   = o_StringMessageParts[4];
				          try {
				        	  // A port that is not an integer drops the whole reply: a field 5 of
				        	  // "8080" gives 8080, while "80a" skips the packet.
				        	  intAnswerServerPortConnected = Integer.valueOf(o_StringMessageParts[5]);
				          } catch(Exception e) {
    						  if(DEBUGON) System.out.println(this.getClass().getName() + " ERROR received Packet " + o_StringMessageParts[1] + " wrong Port " + o_StringMessageParts[5]);				        	  
    						  continue;
				          }
	                      stringAnswerClientIP       = o_StringMessageParts[6];
	                      stringServerAddition = "";
	                      // Missing optional fields become empty strings, not null, so a reply
	                      // with just 7 fields still produces a server.
	                      if(o_StringMessageParts.length >=8)  stringServerAddition = o_StringMessageParts[7];
	                      stringServerProjectName = "";
	                      if(o_StringMessageParts.length >= 9) stringServerProjectName = o_StringMessageParts[8];
	                      // The server address is the datagram's source address, not a field of
	                      // the message.
	                      serverDetected(stringAnswerServerID, stringAnswerServerTaskID, stringAnswerServerTaskName, stringAnswerComputerName, o_AnswerDatagramPacket
	                                           .getAddress(), intAnswerServerPortConnected, stringAnswerClientIP, stringServerAddition, stringServerProjectName);
	                      
                     }//while(!m_StopAutoDetect)
                  // Cleared when this loop ends, which may happen before the send thread ends.
                  m_ServerAutodetectIsRunning = false;                 
               }
            };
            
            // The send loop runs one probe cycle per iteration: start the cycle, send probes,
            // sleep, then evaluate the cycle.
            if(m_Runnable_Send == null) m_Runnable_Send = new Runnable() {
                 public void run() {
                        StringBuffer o_StringBuffer_Send = new StringBuffer();   
		        		o_StringBuffer_Send.append(ServerAutoDetect.PRECODE);
		        		o_StringBuffer_Send.append(ServerAutoDetect.SEPERATOR);		
		        		o_StringBuffer_Send.append(m_ServerTaskID);
		        		// The probe is the prefix, the separator and the task ID, encoded once
		        		// because none of these change while the thread runs.
		        		byte[] byteArray_Send = o_StringBuffer_Send.toString().getBytes(ServerAutoDetect.CHARSET);
		        		InetAddress o_InetAddressBroadcast_IP4;
		        		Enumeration<NetworkInterface> o_NetworkInterfaces;
		        		// The loopback probe is sent only when the lower-cased OS name contains
		        		// nix, nux or mac, as in "linux" or "mac os x".
		        		String stringOSName = System.getProperty("os.name").toLowerCase();
                        while(!m_StopAutoDetect) {
                          multicastZyclusStart();
                          //Test for client(client and server on same computer)             
                          if(stringOSName.contains("nix") || stringOSName.contains("nux") ||	stringOSName.contains("mac") ) {
                              try {
                            	  o_InetAddressBroadcast_IP4 = ServerAutoDetect.INETADDRESS_LOOPBACK_IP4;
                                  // The loopback probe goes to m_Server_LoopbackPort, not to
                                  // PORT_IP6; send errors are ignored.
                                  DatagramPacket o_DatagramPacket_Send = new DatagramPacket(byteArray_Send, byteArray_Send.length, o_InetAddressBroadcast_IP4, m_Server_LoopbackPort);
                                  m_DatagramSocket.send(o_DatagramPacket_Send);                                  
                              } catch (Exception e) {
                                 //No error
                              }	                         
                          }
                	      try {
	                        // The interface list is read again each cycle, so interfaces that come
	                        // up or go down are followed.
	                        o_NetworkInterfaces = NetworkInterface.getNetworkInterfaces();                	       
		                } catch(Exception e) {
			                  o_NetworkInterfaces = null;
		                }
		                if(o_NetworkInterfaces != null) {
		           
		                while(o_NetworkInterfaces.hasMoreElements()) {
	                        NetworkInterface o_NetworkInterface = o_NetworkInterfaces.nextElement();
	                        try {
	                            // Interfaces that are down, or whose state can't be read, get no
	                            // probe.
	                            if(!o_NetworkInterface.isUp()) continue;
		                	} catch(Exception e) {
		                	    continue;	
		                	}
	                        
	                        //send to the broadcast address of every interface address
	                        Iterator<InterfaceAddress> o_Iterator =  o_NetworkInterface.getInterfaceAddresses().iterator();
	                        while(o_Iterator.hasNext()) { 
		                        InterfaceAddress o_InterfaceAddress =  o_Iterator.next();
		                        // getBroadcast returns null for addresses without a broadcast
		                        // address, IPv6 ones included, so this loop sends only IPv4
		                        // broadcast probes.
		                        o_InetAddressBroadcast_IP4 =  o_InterfaceAddress.getBroadcast();		                   		                        
		                        if(o_InetAddressBroadcast_IP4 == null) continue;			                     	       
		                        try {
		                           // IPv4 broadcast probes are sent to PORT_IP6, the same port as
		                           // the IPv6 multicast probe below; a failure on one address does
		                           // not stop the others.
		                           DatagramPacket o_DatagramPacket_Send = new DatagramPacket(byteArray_Send, byteArray_Send.length, o_InetAddressBroadcast_IP4, ServerAutoDetect.PORT_IP6);
		                           m_DatagramSocket.send(o_DatagramPacket_Send);
		                        } catch (Exception e) {
	        		               if(DEBUGON) System.out.println(getClass().getName() + " ERROR IP4 send DatagramPacket: " + e.getMessage());	                   
		                        }
	                        }//while(o_Iterator.hasNext()) 
                          }//while(o_NetworkInterfaces.hasMoreElements())
		                }//if(o_NetworkInterfaces != null)
                          
                          // The IPv6 multicast probe is sent only when ServerAutoDetect provides a
                          // group address.
                          if(ServerAutoDetect.INETADDRESS_MULTICAST_IP6 != null) {
	                          try {
                                DatagramPacket o_DatagramPacket_Send = new DatagramPacket(byteArray_Send, byteArray_Send.length, ServerAutoDetect.INETADDRESS_MULTICAST_IP6, ServerAutoDetect.PORT_IP6);
		                        m_DatagramSocket.send(o_DatagramPacket_Send);
	  	                      } catch (Exception e) {
        	                      if(DEBUGON) System.out.println(getClass().getName() + " ERROR IP6 send DatagramPacket: " + e.getMessage());
	                          }
                          }//if(ServerAutoDetect.INETADDRESS_MULTICAST_IP6 != null)
                          
		                  try {
                            // The sleep sets the cycle length; an interrupt from a restarting
                            // startDetection ends it early.
                            Thread.sleep(m_MulticastZyclusTime);
		                  } catch(Exception e) {		                          
                            
	                      }
		                  // After a stop the cycle is not evaluated, so a stopped detection fires
		                  // no events.
		                  if(!m_StopAutoDetect) {
		                     multicastZyclusEnd();
		                  }
		            }//while(!m_StopAutoDetect)
                    m_ServerAutodetectIsRunning = false;
             }
          };
          
       }//checkRunnables
		
	    
		/**
		 * Server detected
		 * @param p_ServerID
		 * @param p_ServerTaskID
		 * @param p_ServerTaskName
		 * @param p_ServerComputerName
		 * @param p_ServerInetAddress
		 * @param p_ServerPort
		 * @param p_ClientIP
		 */
		private void serverDetected(String p_ServerID, String p_ServerTaskID, String p_ServerTaskName, String p_ServerComputerName, InetAddress p_ServerInetAddress, int p_ServerPort, String p_ClientIP, String p_ServerAddition, String p_ServerProjectName) {
			// Runs on the receive thread for every accepted reply; servers are identified by their
			// server ID, not by their address.
			boolean boolServerIsLoopback = false; 
			ServerAutoDetect.DetectedServer o_DetectedServer = null;
			
			synchronized(m_SyncDetectedServers) {
				o_DetectedServer = getDetectedServer_ByID(p_ServerID);   
				// A new server is built from the reply's source address and fields, and is
				// reported as added at a cycle end once DetectedServer reports it as new.
				if(o_DetectedServer== null) {   			
				    // The loopback and IPv4 flags are taken from the address of the reply that
				    // created the entry.
				    if(p_ServerInetAddress.isLoopbackAddress()){
				    	boolServerIsLoopback = true;
				    }
 				    boolean boolServerIsIP4 = false;
				    if(p_ServerInetAddress instanceof Inet4Address) {
				    	boolServerIsIP4 = true;
				    }
				    o_DetectedServer = new ServerAutoDetect.DetectedServer(p_ServerID, p_ServerTaskID, p_ServerTaskName, p_ServerComputerName, 
														    p_ServerInetAddress.getHostAddress(), p_ServerPort, 
														    boolServerIsLoopback, boolServerIsIP4, p_ClientIP, 
														    p_ServerAddition, p_ServerProjectName); 
				    m_DetectedServers.add(o_DetectedServer);
			    } else {
			    	// For a known server only the project name is updated here. A change is
			    	// reported at once, on the receive thread and while m_SyncDetectedServers is
			    	// held, not at the cycle end.
			    	if(o_DetectedServer.setServerProjectName(p_ServerProjectName)) {
			    		notifyDetectedServerChanged(o_DetectedServer);
			    	}
			    }
			}//synchronized(m_SyncDetectedServers)
		    // Passes this reply's address and client IP to the server, for new and known servers
		    // alike, after the lock is released.
		    o_DetectedServer.addServerInetAddress(p_ServerInetAddress, p_ClientIP);
		}//serverDetected

		/**
		 * Unlike stopDetection, this ends detection no matter how many callers remain, and empties
		 * the server list without firing removed events; registered listeners are kept.
		 */
		public void stopDetectionAll() {
			synchronized(m_SyncListeners) {
			   m_CallerObjects.clear();
			}
			// Set before the socket is closed, so the receive loop finds the flag set when its
			// receive fails.
			m_StopAutoDetect = true;
			if(m_DatagramSocket != null) { 
				try {
					if(!m_DatagramSocket.isClosed()) {
					   m_DatagramSocket.close();
					}
				} catch(Exception e) {}  
			}
		    synchronized(m_SyncDetectedServers) {
		    	m_DetectedServers.clear();
		    }//synchronized(m_SyncDetectedServers)  
	   }//stopDetectionAll
		
		
		/**
		 * Detection stops only when the given caller was the last one; the detected server list is
		 * kept.
		 */
		public void stopDetection(Object p_CallerObject) {
			int intRestCallerCount = removeCallerObject(p_CallerObject);
			if(intRestCallerCount > 0) return;
			// Closing the socket ends the receive thread at once; the send thread ends after its
			// current sleep.
			m_StopAutoDetect = true;
			if(m_DatagramSocket != null) {
				try {
					if(!m_DatagramSocket.isClosed()) {
					   m_DatagramSocket.close();
					}
				} catch(Exception e) {}  
			}
	   }//stopDetection
		
		   


		/**
		 * Count and index access each take the lock on their own, so a caller walking the list
		 * with both can see it change between calls.
		 */
		public int getDetectedServerCount() {
		   synchronized(m_SyncDetectedServers) {
		      return m_DetectedServers.size();
		   }
		}//getDetectedServerCount

		/**
		 * An index that is negative or past the end gives null.
		 */
		public ServerAutoDetect.DetectedServer getDetectedServer(int p_Index) {
			if(p_Index < 0) return null;
			synchronized(m_SyncDetectedServers) {
				if(p_Index >= m_DetectedServers.size()) return null;
				return m_DetectedServers.get(p_Index);
			}
		}//getDetectedServer
		
		/**
		 * Linear search by server ID, the key that serverDetected uses to merge replies.
		 */
		public ServerAutoDetect.DetectedServer getDetectedServer_ByID(String p_ServerID) {
			if(p_ServerID == null) return null;
  		    synchronized(m_SyncDetectedServers) {
			    
		       for(int intServer=0; intServer < m_DetectedServers.size();intServer++) {
			      ServerAutoDetect.DetectedServer o_DetectedServer = m_DetectedServers.get(intServer);
			      if(p_ServerID.equals(o_DetectedServer.getServerID())) {
			    	  return o_DetectedServer;
			      }
		       } 
		       return null;
  		    }
		}//getDetectedServer_ByID
		    
		
		/**
		 * A server matches when its port is equal and containsIP accepts the given address text;
		 * the first match in list order wins.
		 */
		public ServerAutoDetect.DetectedServer getDetectedServer_ByIPPort(String p_ServerIP, int p_ServerPort) {
			if(p_ServerIP == null) return null;
  		    synchronized(m_SyncDetectedServers) {
			    
		       for(int intServer=0; intServer < m_DetectedServers.size();intServer++) {
			      ServerAutoDetect.DetectedServer o_DetectedServer = m_DetectedServers.get(intServer);
			      if(o_DetectedServer.getServerPort() == p_ServerPort &&  o_DetectedServer.containsIP(p_ServerIP)) {						    	  
			    	  return o_DetectedServer;
			      }
		       } 
		       return null;
  		    }
		}//getDetectedServer_ByIPPort
		/**
		 * The host name is trimmed and compared case-sensitively with the computer name from the
		 * reply, so " pc1 " matches "pc1" but "PC1" does not.
		 */
		public ServerAutoDetect.DetectedServer getDetectedServer_ByHostNamePort(String p_ServerHostName, int p_ServerPort) {
			if(p_ServerHostName == null) return null;
			p_ServerHostName = p_ServerHostName.trim();
  		    synchronized(m_SyncDetectedServers) {
			    
		       for(int intServer=0; intServer < m_DetectedServers.size();intServer++) {
			      ServerAutoDetect.DetectedServer o_DetectedServer = m_DetectedServers.get(intServer);
			      if(o_DetectedServer.getServerPort() == p_ServerPort &&  p_ServerHostName.equals( o_DetectedServer.getComputerName())) {
			    	  return o_DetectedServer;
			      }
		       } 
		       return null;
  		    }
		}//getDetectedServer_ByHostNamePort
		    
		  
		
		/**
		 * Returns -1 for null, or for a server no longer in the list, for instance after a cycle
		 * removed it.
		 */
		public int getIndexOfDetectedServer(ServerAutoDetect.DetectedServer p_DetectedServer) {
			if(p_DetectedServer == null) return -1;
	  		 synchronized(m_SyncDetectedServers) {
	  		    return m_DetectedServers.indexOf(p_DetectedServer);
	  		 }//synchronized(m_SyncDetectedServers)
		}//getIndexOfDetectedServer	
		
   //******************************************************************************************************
   //Notify Listeners	   

		public void addServerAutoDetectListener(ServerAutoDetect.ServerAutoDetect_Listener p_ServerAutoDetect_Listener) {
			// A new listener goes into both lists, so the next cycle end replays the already known
			// servers to it.
			if(p_ServerAutoDetect_Listener == null) return;
		    synchronized(m_SyncListeners) {
		    	//test if listener is already registered
		    	if(m_ServerAutoDetect_Listeners.contains(p_ServerAutoDetect_Listener)) return;
		    	m_ServerAutoDetect_Listeners.add(p_ServerAutoDetect_Listener); 
		    	m_NewServerAutoDetect_Listeners.add(p_ServerAutoDetect_Listener);
		    }//synchronized(m_SyncListeners) 
		}//addServerAutoDetectListener
		    
		public void removeServerAutoDetectListener(ServerAutoDetect.ServerAutoDetect_Listener p_ServerAutoDetect_Listener) {
			if(p_ServerAutoDetect_Listener == null) return;
		    synchronized(m_SyncListeners) {		    	
		    	// Removing the listener from the pending list too means a listener removed before
		    	// the next cycle end gets no replay.
		    	m_ServerAutoDetect_Listeners.remove(p_ServerAutoDetect_Listener);
		    	m_NewServerAutoDetect_Listeners.remove(p_ServerAutoDetect_Listener);
		    }//synchronized(m_SyncListeners)  
		}//removeServerAutoDetectListener
		    

		private void notifyDetectedServerAdded(ServerAutoDetect.DetectedServer p_DetectedServer) {
			if(p_DetectedServer == null) return;
		    ArrayList<ServerAutoDetect.ServerAutoDetect_Listener>  o_Listeners = null;
		    synchronized(m_SyncListeners) {
		    	// Returns before copying when no listener is registered.
		    	if(m_ServerAutoDetect_Listeners.size() <= 0) return;	
		    	//create Listener list copy for save notify outside sync block 
 			    o_Listeners = new ArrayList<ServerAutoDetect.ServerAutoDetect_Listener> (m_ServerAutoDetect_Listeners.size());
		    	o_Listeners.addAll(m_ServerAutoDetect_Listeners);
		    }//synchronized(m_SyncListeners)
		    ServerAutoDetect.ServerAutoDetect_Listener o_Listener = null;
		    for(int intListener=0; intListener < o_Listeners.size(); intListener++) {
		    	o_Listener = o_Listeners.get(intListener);
		    	o_Listener.eventDetectedServer_Added(p_DetectedServer);
		    }
		}//notifyDetectedServerAdded
		    
	
		/**
		 * notify all listeners that a server was removed
		 * @param p_DetectedServer
		 */
		private void notifyDetectedServerRemoved(ServerAutoDetect.DetectedServer p_DetectedServer) {
			if(p_DetectedServer == null) return;
			ArrayList<ServerAutoDetect.ServerAutoDetect_Listener> o_Listeners = null;
		    synchronized(m_SyncListeners) {
		    	if(m_ServerAutoDetect_Listeners.size() <= 0) return;			    	  
				//create Listener list copy for save notify outside sync block 
		    	o_Listeners = new ArrayList<ServerAutoDetect.ServerAutoDetect_Listener> (m_ServerAutoDetect_Listeners.size());
		    	o_Listeners.addAll(m_ServerAutoDetect_Listeners);          
		    }//synchronized(m_SyncListeners)
	    	// Each listener gets the removed server, which by this point is no longer in
	    	// m_DetectedServers when called from multicastZyclusEnd.
	    	for(int intListener=0; intListener < o_Listeners.size(); intListener++) {
	    		ServerAutoDetect.ServerAutoDetect_Listener o_Listener = o_Listeners.get(intListener);
			    		o_Listener.eventDetectedServer_Removed(p_DetectedServer);
			}
		}//notifyDetectedServerRemoved
		
		/**
		 * notify all listeners that a server was changed
		 * @param p_DetectedServer
		 */
		private void notifyDetectedServerChanged(ServerAutoDetect.DetectedServer p_DetectedServer) {
			// Called from multicastZyclusEnd on the send thread and from serverDetected on the
			// receive thread, so listeners can get changed events from either thread.
			if(p_DetectedServer == null) return;
			ArrayList<ServerAutoDetect.ServerAutoDetect_Listener> o_Listeners = null;
    		synchronized(m_SyncListeners) {
		    	if(m_ServerAutoDetect_Listeners.size() <= 0) return;			    	  
				//create Listener list copy for save notify outside sync block 
 			    o_Listeners = new ArrayList<ServerAutoDetect.ServerAutoDetect_Listener> (m_ServerAutoDetect_Listeners.size());
		    	o_Listeners.addAll(m_ServerAutoDetect_Listeners);          
		    }//synchronized(m_SyncListeners)
	    	for(int intListener=0; intListener < o_Listeners.size(); intListener++) {
	    		ServerAutoDetect.ServerAutoDetect_Listener o_Listener = o_Listeners.get(intListener);
			    o_Listener.eventDetectedServer_Changed(p_DetectedServer);
			}
		}//notifyDetectedServerChanged	
		
}//class ServerAutoDetect_Client
