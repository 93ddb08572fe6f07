package BeldaVo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/*########################################################################
 This part of the automatic server detection runs on the server.
 
 It listens for requests from clients and then responds with its own information.
 ########################################################################*/
 
public class ServerAutoDetect_Server
{
  public static boolean DEBUGON=false; // For testing issues
  
  public static String s_ComputerName;

  // A map with all instances of the ServerAutoDetect_Server class objects
  public static HashMap <String,ServerAutoDetect_Server> s_ServerAutoDetect_Servers = new HashMap<String,ServerAutoDetect_Server>();
  // Used to synchronize objects of this ServerAutoDetect_Server class
  public static final Object s_SyncServerAutoDetectServers = new Object();

  // The MulticastSocket to listen for requests via IP6 addresses
  public static MulticastSocket s_MulticastSocket_IP6;
  // The runnable for creating runnable thread via IP6 addresses
  public static Runnable s_Runnable_Multicast_IP6;
  // The thread via IP6 addresses
  public static Thread s_Thread_Multicast_IP6;
  
  // Indicates if auto detection is loading and intializing
  public static boolean s_AutoDetect_IsRunning=false;
  // Indicates if auto detection is running
  public static boolean s_IsMulticastRunning_IP6;
  public static boolean s_AutoDetect_Stop=false;

  private String m_ServerID;
  private String m_ServerTaskID;
  private String m_ServerTaskName;
  private int m_LocalPortConnected;
  private String m_ServerAddition;
  private String m_ServerProjectName;

  private boolean m_StopAutoDetect;
  private boolean m_AutoDetect_IsRunning;

  // The runnable for creating runnable thread via IP4 loopback address
  private Runnable m_Runnable_Loopback_IP4;
  private int m_ServerLoopbackPort;
  // The DatagramSocket to listen for requests via IP4 loopback address
  private DatagramSocket m_LoopbackSocket_IP4;
  private Thread m_Thread_Loopback_IP4;
  
  
  // Creates an automatic server detection instance on the server and start detecting requests from clients via UDP.
  // p_ServerTaskID: task ID of the process. For example ServerMaps, ...
  // p_ServerTaskName: name of the process for displaying the user. For example "Maps"
  // p_ServerLoopbackPort: local server port for the IP4 loopback addresses
  // p_LocalPortConnected: this port the server is used for its business logic. The server returns this port to the requesting client, then the requesting client can send over this port
  //                       its requests via TCP etc. This is especially useful if for the client several server will found.
  // p_ServerAddition: additional data/text which can be delivered to the client
  // p_ServerProjectName: if similar servers on one computer found, a server with the name of the project can be preferred.
  public static void startServerAutoDetect(String p_ServerID, String p_ServerTaskID, String p_ServerTaskName,int p_ServerLoopbackPort, int p_LocalPortConnected,String p_ServerAddition, String p_ServerProjectName)
  {
    ServerAutoDetect_Server o_ServerAutoDetect_Server;
    
    if (p_ServerTaskID==null)
    {
      p_ServerTaskID ="";
    }
    
    try
    {
      // For distinction in clients from other servers on the same machine
      s_ComputerName = InetAddress.getLocalHost().getHostName();
    }
    catch (Exception o_Exception)
    {
      s_ComputerName="";
    }

    synchronized(s_SyncServerAutoDetectServers)
    {
      // This lookup takes the same lock again. Java monitors are reentrant, so the nested
      // synchronized does not deadlock.
      o_ServerAutoDetect_Server = getServerAutoDetect_Server(p_ServerID);
      if (o_ServerAutoDetect_Server==null)
      {
        o_ServerAutoDetect_Server = new ServerAutoDetect_Server(p_ServerID, p_ServerTaskID, p_ServerTaskName,p_ServerLoopbackPort, p_LocalPortConnected,p_ServerAddition,p_ServerProjectName);
        // Saved in HashMap so that several servers on one computer can be offered at the same time.
        s_ServerAutoDetect_Servers.put(p_ServerID,o_ServerAutoDetect_Server);
      }
      else
      {
        // Maybe the project name has changed in any time in a running process
        o_ServerAutoDetect_Server.setServerProjectName(p_ServerProjectName);
      }
    }
    
    // Called outside the lock. It has no effect while the instance's loopback thread is already
    // running.
    o_ServerAutoDetect_Server.startDetection();
    
    // Starts UDP Multicast listener in a static loop. On the first call of this server the instance of the UDP Multicast listener begins to run.
    startServerAutoDetect();
  }

  public static ServerAutoDetect_Server getServerAutoDetect_Server(String p_ServerID)
  {
    ServerAutoDetect_Server o_ServerAutoDetect_Server;

    if (p_ServerID==null)
    {
      return null;
    }
    
    synchronized(s_SyncServerAutoDetectServers)
    {
      o_ServerAutoDetect_Server = s_ServerAutoDetect_Servers.get(p_ServerID);
    }
    return o_ServerAutoDetect_Server;
  }
  
  public static ArrayList<ServerAutoDetect_Server> getServersByTaskID(ArrayList<ServerAutoDetect_Server> p_Servers,String p_TaskID)
  {
    ServerAutoDetect_Server o_ServerAutoDetect_Server;
    Iterator<ServerAutoDetect_Server> o_Iterator;
    
    synchronized(s_SyncServerAutoDetectServers)
    {
      // The caller's list is cleared and refilled. A null list gets a new one. With a null task ID
      // the result is empty; the task ID ServerAutoDetect.SEARCH_ALL_SERVERS matches every server.
      if (p_Servers==null)
      {
        p_Servers=new ArrayList<ServerAutoDetect_Server>();
      }
      else
      {
        p_Servers.clear();
      }

      if (p_TaskID==null)
      {
        return p_Servers;
      }
      
      o_Iterator=s_ServerAutoDetect_Servers.values().iterator();
      while(o_Iterator.hasNext())
      {
        o_ServerAutoDetect_Server=o_Iterator.next();
        if (o_ServerAutoDetect_Server==null)
        {
          continue;
        }
        if (!p_TaskID.equals(ServerAutoDetect.SEARCH_ALL_SERVERS) && !p_TaskID.equals(o_ServerAutoDetect_Server.getServerTaskID()))
        {
          continue;
        }
        // Stopped servers are left out, so they stop answering at once, even though their loopback
        // thread may run up to 5 more seconds.
        if (o_ServerAutoDetect_Server.getStopDetect()==true)
        {
          continue;
        }
        p_Servers.add(o_ServerAutoDetect_Server);
      }
      return p_Servers;
    }
  }

  public static void stopServerAutoDetect(String p_ServerID)
  {
    ServerAutoDetect_Server o_ServerAutoDetect_Server=null;
    
    synchronized(s_SyncServerAutoDetectServers)
    {
      try
      {
        o_ServerAutoDetect_Server = getServerAutoDetect_Server(p_ServerID);
        if (o_ServerAutoDetect_Server==null)
        {
          // Instance not found
          return;
        }
        
        // Instance found. Listener will stop.
        o_ServerAutoDetect_Server.stopDetection();
      }
      catch (Exception o_Exception)
      {
      }
    }
    // Runs outside the lock. It looks the ID up again and does nothing if it is already gone.
    removeServerAutoDetect(p_ServerID);
  }

  public static void removeServerAutoDetect(String p_ServerID)
  {
    ServerAutoDetect_Server o_ServerAutoDetect_Server=getServerAutoDetect_Server(p_ServerID);
    if (o_ServerAutoDetect_Server==null)
    {
      return;
    }
    // Remove from internal list
    synchronized(s_SyncServerAutoDetectServers)
    {
      // Marked as stopped before removal, so a reply in progress skips it and its loopback thread
      // ends.
      o_ServerAutoDetect_Server.stopDetection();
      s_ServerAutoDetect_Servers.remove(p_ServerID);
    }
  }
  
  private static void startServerAutoDetect()
  {
    // After a stop the listener thread of the earlier run is waited for (the stop closed its
    // socket, so it ends at once), so only one thread reads port 15110. This runs outside the lock,
    // which that thread takes to answer.
    if (s_AutoDetect_Stop==true && s_Thread_Multicast_IP6!=null)
    {
      try
      {
        s_Thread_Multicast_IP6.join();
      }
      catch (Exception o_Exception)
      {
      }
    }
    synchronized(s_SyncServerAutoDetectServers)
    {
      // The stop flag is cleared on every call, even when the listener is already running.
      s_AutoDetect_Stop=false;
      if (s_AutoDetect_IsRunning==true)
      {
        // The instance of the listener is already launched loading and initializing, or has already been started. It does not need to be started.
        return;
      }
      // Without a multicast address no listener starts and the running flag stays false, so a
      // later call tries again.
      if (ServerAutoDetect.INETADDRESS_MULTICAST_IP6==null)
      {
        return;
      }
   
      createRunnables();
      
      s_AutoDetect_IsRunning=true;
      // Cleared for the new listener; its thread sets it once it listens.
      s_IsMulticastRunning_IP6=false;
    
      // s_AutoDetect_IsRunning is set under the lock before the thread starts, so concurrent calls
      // see it and start only one multicast listener thread.
      s_Thread_Multicast_IP6=new Thread(s_Runnable_Multicast_IP6,ServerAutoDetect_Server.class.getSimpleName() + "IP6");
      s_Thread_Multicast_IP6.start();
    }
  }
  
  // Stopps all UDP Multicast listeners
  public static void stopServerAutoDetect()
  {
    ServerAutoDetect_Server o_ServerAutoDetect_Server;
    Iterator<ServerAutoDetect_Server> o_Iterator;

    synchronized(s_SyncServerAutoDetectServers)
    {
      s_AutoDetect_Stop=true;
      // Closing the socket ends the multicast listener thread at once.
      if (s_MulticastSocket_IP6!=null)
      {
        s_MulticastSocket_IP6.close();
      }
      // Every instance is told to stop and removed from the map. The loopback threads end at their
      // next timeout.
      o_Iterator=s_ServerAutoDetect_Servers.values().iterator();
      while(o_Iterator.hasNext())
      {
        o_ServerAutoDetect_Server=o_Iterator.next();
        if (o_ServerAutoDetect_Server!=null)
        {
          o_ServerAutoDetect_Server.stopDetection();
        }
        o_Iterator.remove();
      }
      // Cleared so that the next startServerAutoDetect() call creates a new multicast thread.
      s_AutoDetect_IsRunning=false;
    }
  }
  
  // Creates the runnables for listening on UDP Multicast over the IP6 address.
  private static void createRunnables()
  {
    // The runnable is built once and reused by every later listener thread.
    if (s_Runnable_Multicast_IP6==null)
    {
      s_Runnable_Multicast_IP6=new Runnable()
      {
        @Override
        public void run()
        {
          String stringMessageServerTaskID;
          String stringMessage;
          byte byteArray_Received[];
          DatagramPacket o_DatagramPacket_Received;
          
          String o_StringMessageParts[];
      
          if (ServerAutoDetect.INETADDRESS_MULTICAST_IP6==null)
          {
            return;
          }
          
          try
          {
            // The clients expect the Multicast messages on port 15110.
            s_MulticastSocket_IP6 = new MulticastSocket(ServerAutoDetect.PORT_IP6);

            // receive() blocks. The 5000 ms timeout makes the loop re-check s_AutoDetect_Stop, so
            // a stop takes effect within about 5 seconds.
            s_MulticastSocket_IP6.setSoTimeout(5000);
            s_MulticastSocket_IP6.joinGroup(ServerAutoDetect.INETADDRESS_MULTICAST_IP6);
          }
          catch (Exception o_Exception)
          {
            // The thread ends. Its socket is closed and s_AutoDetect_IsRunning is cleared, so a
            // later start tries again.
            if (s_MulticastSocket_IP6!=null)
            {
              s_MulticastSocket_IP6.close();
            }
            s_AutoDetect_IsRunning=false;
            s_IsMulticastRunning_IP6=false;
            return;
          }
          
          // Datagrams longer than 15000 bytes are cut to the buffer size. The same packet object
          // is reused for every receive.
          byteArray_Received = new byte[ServerAutoDetect.BYTEBUFFERSIZE];
          
          o_DatagramPacket_Received = new DatagramPacket(byteArray_Received, byteArray_Received.length);
           
          while (s_AutoDetect_Stop==false)
          {
            s_IsMulticastRunning_IP6=true;
      
            try
            {
              s_MulticastSocket_IP6.receive(o_DatagramPacket_Received);
            }
            catch (Exception o_Exception)
            {
              // A timeout while no stop is pending just loops again. A timeout after a stop, or
              // any other receive error, falls through to leave the group, close the socket and
              // end the thread.
              if (o_Exception instanceof SocketTimeoutException)
              {
                if (s_AutoDetect_Stop==false)
                {
                  // Exception is a SocketTimeoutException from the time-out of 5 seconds, but the stop has not been called. So listen of the message further.
                  continue;
                }
              }
              
              try
              {
                s_MulticastSocket_IP6.leaveGroup(ServerAutoDetect.INETADDRESS_MULTICAST_IP6);
                if (s_MulticastSocket_IP6.isClosed()==false)
                {
                  s_MulticastSocket_IP6.close();
                  if (DEBUGON==true)
                  {
                    System.out.println(ServerAutoDetect_Server.class.getSimpleName() + " MulticastSocket_IP6 closed");
                  }
                }
              }
              catch (Exception o_Exception_Close)
              {
              }
             
              s_IsMulticastRunning_IP6=false;
             
              return;
            }
            
            try
            {
              // getOffset/getLength decode only the bytes actually received, not the rest of the
              // buffer. The trim removes padding whitespace before the header check.
              stringMessage=new String(o_DatagramPacket_Received.getData(),o_DatagramPacket_Received.getOffset(), o_DatagramPacket_Received.getLength(),ServerAutoDetect.CHARSET).trim();
            }
            catch (Exception o_Exception)
            {
              continue;
            }
            
            try
            {
              if (!stringMessage.startsWith(ServerAutoDetect.PRECODE))
              {
                // No valid message
                continue;
              }
            }
            catch (Exception o_Exception)
            {
              // No valid message
              continue;
            }
            
            // The request must carry the task ID as the second field, e.g. "#SAD##,#ServerMaps"
            // splits into ["#SAD#", "ServerMaps"]. Any fields after index 1 are ignored.
            o_StringMessageParts = stringMessage.split(ServerAutoDetect.SEPERATOR);
            if (o_StringMessageParts.length<2)
            {
              // No valid message
              continue;
            }
            stringMessageServerTaskID=o_StringMessageParts[1];

            // The reply goes back through the socket that received the request, to the sender's
            // address and port.
            sendAnswer(stringMessageServerTaskID, s_MulticastSocket_IP6,o_DatagramPacket_Received.getAddress(), o_DatagramPacket_Received.getPort());
          } // while (s_AutoDetect_Stop==false)
          try
          {
            s_MulticastSocket_IP6.leaveGroup(ServerAutoDetect.INETADDRESS_MULTICAST_IP6);
            if (s_MulticastSocket_IP6.isClosed()==false)
            {
              s_MulticastSocket_IP6.close();
            }
            s_IsMulticastRunning_IP6=false;
          }
          catch (Exception o_Exception)
          {
          }
        } // public void run()
      }; // s_Runnable_Multicast_IP6=
    }
  }
  
  // Sends response from server with ports, server task ID, etc. after the client has requested over UDP Multicast.
  private static void sendAnswer(String p_ServerTaskID,DatagramSocket p_DatagramSocket,InetAddress p_ClientInetAddress,int p_ClientPort)
  {
    String stringClientIP;
    StringBuffer stringBufferAnswer;
    ServerAutoDetect_Server o_ServerAutoDetect_Server;
    int intServer;
    DatagramPacket o_DatagramPacket_Send;
    byte byteArray_Send[];
    ArrayList<ServerAutoDetect_Server> o_ServerAutoDetect_Servers;
    String stringServerAddition;

    o_ServerAutoDetect_Servers=new ArrayList<ServerAutoDetect_Server>();
    stringBufferAnswer=new StringBuffer();
    
    // In order for several servers with the same serverTaskID to be able to start on one computer and be recognizable, here are all servers with the same serverTaskID sent. Multiple servers on a single computer can occur.
    o_ServerAutoDetect_Servers=getServersByTaskID(o_ServerAutoDetect_Servers,p_ServerTaskID);
    if (o_ServerAutoDetect_Servers==null || o_ServerAutoDetect_Servers.size()<=0)
    {
      return;
    }
    for (intServer=0; intServer < o_ServerAutoDetect_Servers.size(); intServer++)
    {
      o_ServerAutoDetect_Server=o_ServerAutoDetect_Servers.get(intServer);
      if (o_ServerAutoDetect_Server==null)
      {
        continue;
      }
      // The buffer is reused, so it is emptied for each server. Each matching server gets its own
      // datagram.
      stringBufferAnswer.delete(0,stringBufferAnswer.length());
      // Reply fields are joined by "#,#" in a fixed order: header, task ID, task name, server ID,
      // computer name, business port, client IP, addition, project name. Example:
      // "#SAD##,#ServerMaps#,#Maps#,#id#,#host#,#8080#,#ip#,##,#Proj". Index 1 is the server's own
      // task ID, also when the request asked for all servers.
      stringBufferAnswer.append(ServerAutoDetect.PRECODE);
      stringBufferAnswer.append(ServerAutoDetect.SEPERATOR);
      stringBufferAnswer.append(o_ServerAutoDetect_Server.getServerTaskID());
      stringBufferAnswer.append(ServerAutoDetect.SEPERATOR);
      stringBufferAnswer.append(o_ServerAutoDetect_Server.getServerTaskName());
      stringBufferAnswer.append(ServerAutoDetect.SEPERATOR);
      stringBufferAnswer.append(o_ServerAutoDetect_Server.getServerID());
      stringBufferAnswer.append(ServerAutoDetect.SEPERATOR);
      stringBufferAnswer.append(s_ComputerName);
      stringBufferAnswer.append(ServerAutoDetect.SEPERATOR);
      // The int is appended in decimal, e.g. 8080 becomes "8080".
      stringBufferAnswer.append(o_ServerAutoDetect_Server.getLocalPortConnected());
      stringBufferAnswer.append(ServerAutoDetect.SEPERATOR);
      // The address the client's request came from, sent back to the client
      stringClientIP=ServerAutoDetect.cleanIPAddress(p_ClientInetAddress.toString());
      stringBufferAnswer.append(stringClientIP);
      stringServerAddition=o_ServerAutoDetect_Server.getServerAddition();
      if (stringServerAddition==null)
      {
        stringServerAddition="";
      }
      stringBufferAnswer.append(ServerAutoDetect.SEPERATOR);
      stringBufferAnswer.append(stringServerAddition);
      stringBufferAnswer.append(ServerAutoDetect.SEPERATOR);
      stringBufferAnswer.append(o_ServerAutoDetect_Server.getServerProjectName());
    
      byteArray_Send =stringBufferAnswer.toString().getBytes(ServerAutoDetect.CHARSET);
      o_DatagramPacket_Send = new DatagramPacket(byteArray_Send, byteArray_Send.length,p_ClientInetAddress, p_ClientPort);
      try
      {
        if (DEBUGON==true)
        {
          System.out.println(ServerAutoDetect_Server.class.getName() + " " + p_ServerTaskID + " send message: ");
          System.out.println(stringBufferAnswer.toString());
          System.out.println();
        }
        p_DatagramSocket.send(o_DatagramPacket_Send);
      }
      catch (Exception o_Exception)
      {
      }
    }
  }
  
  
  // Instance of a server that can automatically detect the client's request.
  // p_ServerTaskID: task ID of the process. For example ServerMaps, ...
  // p_ServerTaskName: name of the process for displaying the user. For example "Maps"
  // p_ServerLoopbackPort: local server port for the IP4 loopback addresses.
  // p_LocalPortConnected: this port the server is used for its business logic. The server returns this port to the requesting client, then the requesting client can send over this port its requests via TCP etc. This is especially useful if for the client several server will found.
  // p_ServerAddition: additional data/text which can be delivered to the client in the UDP message to the client.
  // p_ServerProjectName: if similar servers on one computer found, a server with the name of the project can be preferred.
  public ServerAutoDetect_Server(String p_ServerID, String p_ServerTaskID, String p_ServerTaskName,int p_ServerLoopbackPort, int p_LocalPortConnected,String p_ServerAddition, String p_ServerProjectName)
  {
    if (p_ServerTaskID==null)
    {
      p_ServerTaskID="";
    }

    initMembers();
    
    // A null ID keeps the random UUID set by initMembers.
    if (p_ServerID!=null)
    {
      m_ServerID=p_ServerID;
    }
    m_ServerTaskID=p_ServerTaskID;
    
    m_ServerLoopbackPort=p_ServerLoopbackPort;
    m_ServerTaskName=p_ServerTaskName;
    
    m_LocalPortConnected=p_LocalPortConnected;
    
    m_ServerAddition=p_ServerAddition;
    // Null addition and project name become "" so replies never contain "null".
    if (m_ServerAddition==null)
    {
      m_ServerAddition="";
    }
    
    // Some servers on one computer can also convey the name of the project to enable recognition
    m_ServerProjectName=p_ServerProjectName;
    if (m_ServerProjectName==null)
    {
      m_ServerProjectName="";
    }
  }
  
  private void initMembers()
  {
    // Unique default server ID, kept if no server ID is given from outside
    m_ServerID=UUID.randomUUID().toString();
    m_ServerAddition="";
    m_ServerProjectName="";
    
    m_StopAutoDetect=false;
    m_AutoDetect_IsRunning=false;
  }
  
  public String getServerID()
  {
    return m_ServerID;
  }
  
  public String getServerTaskID()
  {
    return m_ServerTaskID;
  }
  
  public String getServerTaskName()
  {
    return m_ServerTaskName;
  }
  
  public int getLocalPortConnected()
  {
    return m_LocalPortConnected;
  }
  
  public void setServerProjectName(String p_ServerProjectName)
  {
    if (p_ServerProjectName==null)
    {
      m_ServerProjectName="";
    }
    else
    {
      m_ServerProjectName=p_ServerProjectName;
    }
  }
  
  public String getServerProjectName()
  {
    return m_ServerProjectName;
  }
  
  public String getServerAddition()
  {
    return m_ServerAddition;
  }
  
  public void startDetection()
  {
    m_StopAutoDetect=false;
    // The running flag is set here, before the loopback thread starts, so a second start does not
    // start a second thread.
    if (m_AutoDetect_IsRunning==true)
    {
      // The instance of the listener is already launched loading and initializing, or has already been started. It does not need to be started.
      return;
    }
    m_AutoDetect_IsRunning=true;
    // The runnable for listening on the loopback address is created.
    createRunnable();
      
    m_Thread_Loopback_IP4=new Thread(m_Runnable_Loopback_IP4,ServerAutoDetect_Server.class.getSimpleName() + "Loopback_IP4");
    m_Thread_Loopback_IP4.start();
  }
  
  public void stopDetection()
  {
    m_StopAutoDetect=true;
  }

  public boolean getStopDetect()
  {
    return m_StopAutoDetect;
  }

  private void createRunnable()
  {
    // Built once per instance, so a restart after a stop reuses the same runnable and its fields.
    if (m_Runnable_Loopback_IP4==null)
    {
      m_Runnable_Loopback_IP4=new Runnable()
      {
        @Override
        public void run()
        {
          String stringMessageServerTaskID;
          String stringMessage;
          byte byteArray_Received[];
          DatagramPacket o_DatagramPacket_Received;
          String o_StringMessageParts[];
           
          if (ServerAutoDetect.INETADDRESS_LOOPBACK_IP4==null)
          {
            return;
          }
                 
          try
          {
            // Each instance listens on its own loopback port, so several servers on one computer
            // need different p_ServerLoopbackPort values.
            SocketAddress o_SocketAddress=new InetSocketAddress(ServerAutoDetect.INETADDRESS_LOOPBACK_IP4,m_ServerLoopbackPort);
            m_LoopbackSocket_IP4 = new MulticastSocket(o_SocketAddress);
            // As with the multicast socket, the 5000 ms timeout lets the loop notice
            // m_StopAutoDetect within about 5 seconds.
            m_LoopbackSocket_IP4.setSoTimeout(5000);
            m_LoopbackSocket_IP4.setReuseAddress(true);
          }
          catch (Exception o_Exception)
          {
            m_AutoDetect_IsRunning=false;
            return;
          }
           
          byteArray_Received = new byte[ServerAutoDetect.BYTEBUFFERSIZE];
            
          while (m_StopAutoDetect==false)
          {
            // The running flag is set by startDetection before the thread starts. If binding
            // fails the thread clears it, so a later start tries again.
            m_AutoDetect_IsRunning=true;

            // A new packet is built each time over the same 15000-byte buffer, so each receive
            // gets the full buffer length.
            o_DatagramPacket_Received = new DatagramPacket(byteArray_Received, byteArray_Received.length);
            try
            {
              m_LoopbackSocket_IP4.receive(o_DatagramPacket_Received);
            }
            catch (Exception o_Exception)
            {
              // A timeout while no stop is pending keeps listening. Otherwise the socket is closed
              // and the thread ends.
              if (o_Exception instanceof SocketTimeoutException)
              {
                if (m_StopAutoDetect==false)
                {
                  // Exception is a SocketTimeoutException from the time-out of 5 seconds, but the stop has not been called. So listen of the message further.
                  continue;
                }
              }

              try
              {
                if (m_LoopbackSocket_IP4.isClosed()==false)
                {
                  m_LoopbackSocket_IP4.close();
                  if (DEBUGON==true)
                  {
                    System.out.println(ServerAutoDetect_Server.class.getSimpleName() + " LoopbackSocket_IP4 closed");
                  }
                }
              }
              catch (Exception o_Exception_Close)
              {
              }
              m_AutoDetect_IsRunning=false;
              return;
            }
            
            try
            {
              stringMessage=new String(o_DatagramPacket_Received.getData(),o_DatagramPacket_Received.getOffset(), o_DatagramPacket_Received.getLength(),ServerAutoDetect.CHARSET).trim();
            }
            catch (Exception o_Exception)
            {
              continue;
            }
            
            try
            {
              if (!stringMessage.startsWith(ServerAutoDetect.PRECODE))
              {
                // No valid message
                continue;
              }
            }
            catch (Exception o_Exception)
            {
              // No valid message
              continue;
            }

            o_StringMessageParts = stringMessage.split(ServerAutoDetect.SEPERATOR);
            if (o_StringMessageParts.length < 2)
            {
              // No valid message
              continue;
            }
            stringMessageServerTaskID = o_StringMessageParts[1];

            sendAnswer(stringMessageServerTaskID,m_LoopbackSocket_IP4,o_DatagramPacket_Received.getAddress(), o_DatagramPacket_Received.getPort());
          } // while (m_StopAutoDetect==false ...
          try
          {
            if (m_LoopbackSocket_IP4.isClosed()==false)
            {
              m_LoopbackSocket_IP4.close();
            }
          }
          catch (Exception o_Exception)
          {
          }
          m_AutoDetect_IsRunning=false;
        } // public void run()
      }; // Runnable m_Runnable_Loopback_IP4=
    } // if (m_Runnable_Loopback_IP4==null)
  }
}
