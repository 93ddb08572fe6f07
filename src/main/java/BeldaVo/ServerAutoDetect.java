package BeldaVo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;

//##########################
//Classname : ServerAutoDetect
//##########################
//used for: locate Servers in subnet
//special methods for support Inet6
//##########################

public class ServerAutoDetect {
 
 //Search-Life-Constants
 public static final String SEARCH_ALL_SERVERS = "*";
 //.(TaskID of client for any server)
 
 //Constants 
 //Prefix for internal structure
 public static final String   PRECODE = "#SAD#";
 //Standard seperator for internal structure
 //Must not exists in Serverdata
 public static final String   SEPERATOR = "#,#";
 
 //IP-Adresses and ports //CAN BE CHANGES
 //localhost ipv4 (always the same)
 public static String LOOPBACKADDRESS_IP4 = "127.0.0.1";
 //multicast group ipv6
 public static String MULTICASTGROUPNAME_IP6 = "ff02::1"; //ipv6
 //resolved addresses of the names above (null if not resolvable)
 public static InetAddress INETADDRESS_LOOPBACK_IP4 = null;
 public static InetAddress INETADDRESS_MULTICAST_IP6 = null;
  //unique Socket on LOOPBACKADDRESS_IP4
 public static final int PORT_IP4_LOOPBACK_SPIT = 15110; //PORT_IP4_LOOPBACK_MEDIA + 1
 public static final int PORT_IP4_LOOPBACK_MEDIA = 15109; //PORT_IP4_LOOPBACK_REMOTE + 1
 public static final int PORT_IP4_LOOPBACK_REMOTE = 15108;
  //unique ip6 port for multicast
 public static final int PORT_IP6 = 15110;
 //encoding used
 public static Charset CHARSET = null;
 //buffer for data encoding
 public static int BYTEBUFFERSIZE = 15000;
 
 static {
  //static init of trasnsport addresses
  try {
   // A failed lookup leaves the address null instead of stopping class loading.
   INETADDRESS_LOOPBACK_IP4 = InetAddress.getByName(LOOPBACKADDRESS_IP4);
  } catch (Exception ex) {
   INETADDRESS_LOOPBACK_IP4 = null;
  }
  try {
   INETADDRESS_MULTICAST_IP6 = InetAddress.getByName(MULTICASTGROUPNAME_IP6);
  } catch (Exception ex) {
   INETADDRESS_MULTICAST_IP6 = null;
  }
  CHARSET = Charset.forName("ISO-8859-15");
 }
 
//##########################
//--------------------------
//HELPER-Methods
//--------------------------
//##########################
 
 
 //remove leading and trailing slashes
 public static String cleanIPAddress(String p_IPAddress ) {
  if (p_IPAddress == null) {return null;}
  if (p_IPAddress.length() <= 0) {return p_IPAddress;}
  String str_Return = p_IPAddress;
  try { while (str_Return.startsWith("/")){str_Return = str_Return.substring(1);}} catch (Exception ex) {}
  try { while (str_Return.endsWith("/")){str_Return = str_Return.substring(0,str_Return.length() - 1);}} catch (Exception ex) {}
  return str_Return;
 } 

 //replace the scopeID of the client ip with the scopeID of the server ip
 public static String correctIP6Address(String p_ServerIP, String  p_ClientIP) {
  String  str_ScopedIDServer = "";
  String  str_ClientIPCorrected = p_ClientIP;
  // A "%" at position 0 does not count as a scope. Example: server "fe80::1%eth0" and client
  // "fe80::2%3" give "fe80::2%eth0"; without a server scope the client ip comes back unchanged.
  // p_ServerIP must not be null, and p_ClientIP must not be null when the server ip has a scope.
  int int_Pos = p_ServerIP.lastIndexOf("%");
  if (int_Pos > 0) {
   str_ScopedIDServer = p_ServerIP.substring(int_Pos,p_ServerIP.length());
   int_Pos = p_ClientIP.lastIndexOf("%");
   if (int_Pos > 0) {
    str_ClientIPCorrected = p_ClientIP.substring(0,int_Pos);
   }
   str_ClientIPCorrected = str_ClientIPCorrected + str_ScopedIDServer;
  }
  return str_ClientIPCorrected;
 }

//##########################
//--------------------------  
//INTERFACES
//--------------------------
//##########################
  
 //##########################
 //event handling interface     
 public interface ServerAutoDetect_Listener {
  //server unknown before, but now added
  public void eventDetectedServer_Added(DetectedServer p_DetectedServer);
  //server was known but now is gone
  public void eventDetectedServer_Removed(DetectedServer p_DetectedServer);
  //server was known and is still existing, but something was changed
  public void eventDetectedServer_Changed(DetectedServer p_DetectedServer);
 }
 
//##########################
//--------------------------  
//CLASSES
//--------------------------
//##########################
  

//##########################
//server knows
//.loopback address und server's ip4/ip6 addresses
//.IP6 must be transposed with scopeID
 public static class DetectedServer {
  private String m_ServerID;
  private String m_ServerTaskID;
  private String m_ServerTaskName;
  private String m_ComputerName;
  private ArrayList<InetAddress> m_InetAddresses;
  private ArrayList<InetAddress> m_DetectedInetAddresses;
  private String m_ServerIP;
  private boolean m_ServerIsLoopback;
  private boolean m_ServerIsIP4;
  private int m_ServerPort;
  private String m_ClientIP;
  private String m_ServerAddition;
  private String m_ServerProjectName;
  private final Object m_SyncInetAddresses = new Object();
  private boolean m_Changed;
  private boolean m_ChangedContent;
  private boolean m_IsNew;
  //##########################
  public DetectedServer(
    String p_ServerID, String p_ServerTaskID, String p_ServerTaskName
   ,String p_ServerComputerName
   ,String p_ServerIP
   ,int p_ServerPort
   ,boolean p_ServerIsLoopback
   ,boolean p_ServerIsIP4
   ,String p_ClientIP_SendedByServer
   ,String p_ServerAddition
   ,String p_ServerProjectName
   ) {
   super();
   // Defaults are set first; the assignments below override them, and a null addition or project
   // name falls back to "".
   initMembers();
   this.m_ServerID = p_ServerID;
   this.m_ServerTaskID = p_ServerTaskID;
   this.m_ServerTaskName = p_ServerTaskName;
   this.m_ComputerName = p_ServerComputerName;
   this.m_ServerIP = cleanIPAddress(p_ServerIP);
   this.m_ServerPort = p_ServerPort;
   this.m_ServerIsLoopback = p_ServerIsLoopback;
   this.m_ServerIsIP4 = p_ServerIsIP4;
   this.m_ClientIP = cleanIPAddress(p_ClientIP_SendedByServer);
   // The server ip must not be null here; the client ip takes over the scope of the server ip.
   this.m_ClientIP = correctIP6Address(this.m_ServerIP,this.m_ClientIP);
   //##########################
   //addition infos
   this.m_ServerAddition = p_ServerAddition;
   if (this.m_ServerAddition == null) {this.m_ServerAddition = "";}
   this.m_ServerProjectName = p_ServerProjectName;
   if (this.m_ServerProjectName == null) {this.m_ServerProjectName = "";}
  }
  //##########################
  private void initMembers() {
   this.m_IsNew = true;
   this.m_Changed = false;
   this.m_InetAddresses = new ArrayList<>(4);
   this.m_DetectedInetAddresses = new ArrayList<>(4);
   this.m_ServerAddition = "";
   this.m_ServerProjectName = "";
  }
  //##########################
  public void multicastZyclusStart() {
   // Collecting starts anew here; m_ServerIP and m_ClientIP stay from earlier cycles. The content
   // flag is reset here, not at cycle end, so a content change set during the cycle is still
   // reported by isChanged after the end.
   synchronized (this.m_SyncInetAddresses) {
    this.m_IsNew = false;
    this.m_ChangedContent = false;
    this.m_InetAddresses.clear();
   }
  }
  //##########################
  public void multicastZyclusEnd() {
   synchronized (this.m_SyncInetAddresses) {
    this.m_Changed = false;
    // Still true only if no cycle start ran since construction, because multicastZyclusStart
    // clears this flag first.
    if (this.m_IsNew) {
     //first cycle: take the addresses without signaling a change
     this.m_DetectedInetAddresses.clear();
     this.m_DetectedInetAddresses.addAll(this.m_InetAddresses);
     return;
    }
    if (this.m_DetectedInetAddresses.size() != this.m_InetAddresses.size()) {
     //not same ip addresses
     this.m_Changed = true;
     this.m_DetectedInetAddresses.clear();
     if (this.m_InetAddresses.size() > 0) {
      this.m_DetectedInetAddresses.addAll(this.m_InetAddresses);
     }
     return;
    }
    // Reached only when both lists are empty, so a cycle without any address always reports a
    // change, also right after an earlier empty cycle.
    if (this.m_InetAddresses.size() <=0) {
     //does not receive more sig in current cycle; detect it
     this.m_Changed = true;
     this.m_DetectedInetAddresses.clear();
     return;
    }
    //detect ipaddress changes
    InetAddress o_DetectedInetAddress;
    InetAddress o_InetAddress;
    boolean bool_Found;
    for (int intDetectedInetAddress = 0; intDetectedInetAddress < this.m_DetectedInetAddresses.size(); intDetectedInetAddress++) {
     o_DetectedInetAddress = this.m_DetectedInetAddresses.get(intDetectedInetAddress);
     bool_Found = false;
     for (int intInetAddress = 0; intInetAddress < this.m_InetAddresses.size(); intInetAddress++) {
      o_InetAddress = this.m_InetAddresses.get(intInetAddress);
      if (o_InetAddress.getHostAddress().equals(o_DetectedInetAddress.getHostAddress())) {
       bool_Found = true;
       break;
      }
     }
     if (!bool_Found) {
      //accordingly changes in current cycle
      this.m_Changed = true;
      break;
     }
    }
    // With equal counts and every old address still present by host string, the sets match; a mere
    // reordering is no change and keeps the old order.
    if (this.m_Changed) {
     //save IP-Addresses
     this.m_DetectedInetAddresses.clear();
     this.m_DetectedInetAddresses.addAll(this.m_InetAddresses);
    }
   }
  }
  //##########################
  //add new serverip or check if addition to m_ServerIP/m_ClientIP
  public void addServerInetAddress(InetAddress p_ServerInetAddress, String p_ClientIP) {
   if (p_ServerInetAddress == null) {return;}
   synchronized (this.m_SyncInetAddresses) {
    String str_ServerIP = cleanIPAddress(p_ServerInetAddress.getHostAddress());
    InetAddress o_InetAddress;
    //already inetaddress available
    for (int intAddress = 0; intAddress < this.m_InetAddresses.size(); intAddress++) {
     o_InetAddress = this.m_InetAddresses.get(intAddress);
     // Addresses equal by InetAddress.equals are ignored, so each is listed once per cycle.
     if (o_InetAddress.equals(p_ServerInetAddress)) {return;}
    }
    //ip is loopback
    if (p_ServerInetAddress.isLoopbackAddress()) {
     //loopbackaddress was already set
     if (this.m_ServerIsLoopback) {
      //no IP6 loopback once a loopback is set
      if (p_ServerInetAddress instanceof Inet6Address) {
       return;
      }
     }
     // Only the first loopback becomes the server address; later loopbacks are just listed in
     // front.
     if (!(str_ServerIP.equals(this.m_ServerIP))) {
      if (!this.m_ServerIsLoopback) {
       //accept server ip and clientip for later usage
       this.m_ServerIP = str_ServerIP;
       this.m_ClientIP = cleanIPAddress(p_ClientIP);
       this.m_ServerIsLoopback = true;
      }
     }
     //loopback addresses are put in front of all others
     this.m_InetAddresses.add(0, p_ServerInetAddress);
     return;
    }
    //no loopbackadresse
    int intFoundIndex = -1;
    InetAddress o_InetAddressIP6;
    // Once a loopback server is set, non-loopback addresses are neither recorded nor used as
    // server ip, so such a server only ever lists loopback addresses.
    if (!(this.m_ServerIsLoopback)) {
     if (p_ServerInetAddress instanceof Inet4Address) {
      if(!(this.m_ServerIsIP4) && !(str_ServerIP.equals(this.m_ServerIP))) {
       //accept first ip4-server as server to request
       this.m_ServerIP = str_ServerIP;
       this.m_ClientIP = cleanIPAddress(p_ClientIP);
       this.m_ServerIsIP4 = true;
      }
      //order Inet4 before Inet6
      for (int intAddress = 0; intAddress < this.m_InetAddresses.size(); intAddress++) {
       o_InetAddressIP6 = this.m_InetAddresses.get(intAddress);
       if (o_InetAddressIP6 instanceof Inet6Address) {
        intFoundIndex = intAddress;
        break;
       }
      }
     } else {
      if (p_ServerInetAddress instanceof Inet6Address) {
       // Every IPv6 address seen before any IPv4 one replaces the server ip, so the last of them
       // wins.
       if (!(this.m_ServerIsIP4)) {
        //accept ip6-server as server only if nothing of ip4
        this.m_ServerIP = str_ServerIP;
        this.m_ClientIP = cleanIPAddress(p_ClientIP);
        //add scopeID to address
        this.m_ClientIP = correctIP6Address(this.m_ServerIP,this.m_ClientIP);
       }
      }
     }
     if (intFoundIndex < 0) {intFoundIndex = this.m_InetAddresses.size();}
     //IP4 addresses are inserted before the first IP6 address
     this.m_InetAddresses.add(intFoundIndex , p_ServerInetAddress);
    } 
   }
  }
  //##########################
  //signal if is first or not
  public boolean isNew() {
   return this.m_IsNew;
  }
  //##########################
  //check if IP-Addresses are available
  public boolean IsDetected() {
   synchronized (this.m_SyncInetAddresses) {
    if (this.m_DetectedInetAddresses.size() > 0) {return true;}
    return false;
   }
  }
  //##########################
  //detect if m_DetectedInetAddresses or the content are changed
  public boolean isChanged() {
   synchronized (this.m_SyncInetAddresses) {
    return ((this.m_Changed) || (this.m_ChangedContent));
   }
  }
  //##########################
  //if serverdescription/-name/-computername has been changed 
  public void setContentChanged(boolean p_ContentChanged) {
   this.m_ChangedContent = p_ContentChanged;
  }
  //##########################
  public String getServerID() {
   return this.m_ServerID;
  }
  //##########################
  public String getServerTaskID() {
   return this.m_ServerTaskID;
  }
  //##########################
  public String getServerTaskName() {
   return this.m_ServerTaskName;
  }
  //##########################
  public String getServerAddition() {
   return this.m_ServerAddition;
  }
  //##########################
  public boolean setServerProjectName(String p_ServerProjectName) {
   // Null counts as ""; returns true and flags a content change only when the name really differs.
   if (p_ServerProjectName == null) {p_ServerProjectName = "";}
   if (!p_ServerProjectName.equals(this.m_ServerProjectName)) {
    this.m_ServerProjectName = p_ServerProjectName;
    this.m_ChangedContent = true;
    return true;
   }
   return false;
  }
  //##########################
  public String getServerProjectName() {
   return this.m_ServerProjectName;
  }
  //##########################
  public String getComputerName() {
   return this.m_ComputerName;
  }
  //##########################
  //get first available inet address as first order
  public InetAddress getFirstInetAddress() {
   synchronized (this.m_SyncInetAddresses) {
    if (this.m_DetectedInetAddresses.size() <= 0) {return null;}
    return this.m_DetectedInetAddresses.get(0);
   }
  }
  //##########################
  //get first available ip as first order
  public String getFirstIP() {
   InetAddress o_InetAddress = this.getFirstInetAddress();
   if (o_InetAddress == null) {return "";}
   return cleanIPAddress(o_InetAddress.getHostAddress());
  }
  //##########################
  //get all detected ip's as ordered list
  public ArrayList <InetAddress>  getInetAddresses() {
   synchronized (this.m_SyncInetAddresses) {
    // Returns a copy, so callers can change it without touching the detected list.
    ArrayList <InetAddress> o_InetAddresses = new ArrayList <InetAddress> (this.m_DetectedInetAddresses.size());
    o_InetAddresses.addAll(this.m_DetectedInetAddresses);
    return o_InetAddresses;
   }
  }
  //##########################
  //get number of inetAddresses
  public int getInetAddressCount() {
   return this.m_DetectedInetAddresses.size();
  }
  //##########################
  //get detected ip by index of the ordered list
  public InetAddress  getInetAddress(int p_Index) {
   // Any index outside the detected list gives null instead of an exception.
   if (p_Index < 0) {return null;}
   synchronized (this.m_SyncInetAddresses) {
    if (p_Index >= m_DetectedInetAddresses.size()) {return null;}
    return this.m_DetectedInetAddresses.get(p_Index);
   }
  }
  //##########################
  //check if a detected address is the given ip
  public boolean containsIP(String p_IP) {
   if (p_IP == null) {return false;}
   p_IP = p_IP.trim();
   synchronized (this.m_SyncInetAddresses) {
    InetAddress o_InetAddress;
    for (int intInetAddress = 0; intInetAddress < this.m_DetectedInetAddresses.size(); intInetAddress++) {
     o_InetAddress = this.m_DetectedInetAddresses.get(intInetAddress);
     if (o_InetAddress.getHostAddress().equals(p_IP)) {return true;}
    }
    return false;
   }
  }
  //##########################
  public String getServerIP() {
   return this.m_ServerIP;
  }
  //##########################
  public int getServerPort() {
   return this.m_ServerPort;
  }
  //##########################
  public String getClientIP() {
   return this.m_ClientIP;
  }
  //##########################
 }
//##########################

}
