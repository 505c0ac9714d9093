package com.privitra.common;

/** The address of a server: host name and TCP port (RDP's 3389 by default). */
public class ServerEndpoint {
   public String host;
   public int port = 3389;
}
