package com.adventnet.util;

import java.io.File;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Properties;
import java.util.Vector;

/** 
 * This class uses native ICMP sockets for PING. The system related calls are
 * provided by the native library ws2ping.
 *
 * This class is written using JNI model to make the connection between the Java and 
 * the native calls. The methods with the native modifier will be found as
 * functions with long names and a 
 *     'Java_com_adventnet_util_NativePing'
 * as the prefix and the short name as the suffix.
 */

public class NativePing extends Observable
{
	//	static
	private static int sequencecount        = 11;
	private static volatile boolean socketCreated    = false;
	private static volatile long latestPingTime      = 0L;				// Last time when we pinged some host

	private static Hashtable seqHash	    = new Hashtable();		// seqno -> Long (time)
	private static Vector reqVector			= new Vector();			// Contains the request seqno (Integer)
	private static Object lockObject 		= new Object();			// used for synchronized ops
	private static int socketCanBeIdleTime  = 3 * 60 * 1000;		// Socket take 3 mins of lethargy to close 
	private static int noOfPacketsBeforeSleep = 10;	
	private static int sleepTimeDuringPingNet = 1;

	private static int debuggerLevel= 1, pingIsOn =0;
	private static String fileName  = System.getProperty("server.home")+ File.separator +"logs"+ File.separator +"nativeping_logs.txt";
	static
	{
		try
		{
			// If loading throws an Exception it is swallowed, and the native calls below fail only
			// when first used.
			System.loadLibrary("ws2ping");
		}
		catch(Exception e) 
		{ 
		}
	}
	
	public NativePing() 
	{  
		init();
	}

	private void init()
	{
		// The process id is set before the log file is opened, so both are ready before any echo
		// request is sent.
		setprocessid();
		setLogFileName(fileName);
	}

	/**
	 * Specify the file name the native code writes its logs to.
	 * @param name File name for logging
	 */
	public void setLogFileName(String name)
	{
		fileName = name;
		openlogfile(name);	
	}

	/**
	 * Sends echo requests to the network given by the address and netmask.
	 * @param hostname           // Address in the network
	 * @param netmask            // Netmask of the network
	 * @param timeout            // Timeout
	 * @return                   // Flag indicating the result 
	 */
	public native int sendechotonet(String hostname, String netmask, int timeout);

	/** 
	 * Sends an echo request with the given sequence number to the host
	 * @param seqno              // Sequence number of the request
	 * @param host               // Host to ping
	 * @return                   // Flag indicating the result, 0 if sent
	 */
	public native int sendechotohost(int seqno, String host);

	/**
	 * Sends a broadcast echo request.
	 */

	public native int sendechobroadcast(String netmask,String host);

	/** 
	 * Creates the raw socket shared by all pings.
	 * @return                   // 0 on success, an error code otherwise
	 */
	public native int createcommonsocket();


	/**
	 * Closes the socket that was created initially
	 */
	public native void closecommonsocket();

	/** 
	 * This method initiates the listening of packets
	 */

	public native void startthelistener();

	public native void openlogfile(String name);

	public native void setmaxpacketbeforesleep(int count);
	public native void setsleeptimeduringpingnet(int msec);
	public native void setdebuggerlevel(int level);
	public native void setprocessid();

	private volatile boolean unableToCreateSocket = false;
	private int sockErrorCode = 0;
	private boolean createCommonSocket() throws Exception
	{
		unableToCreateSocket = false;
	
		// The socket is created on a separate thread. The caller polls every 25 ms until the
		// listener reports success, or throws once creation fails.
		if(!socketCreated)
		{
			// Create a thread to create the socket as it takes some time
			Runnable runnable = 	new Runnable()
				{
				public void run()
    				{
						int ret = createcommonsocket();

						if(ret == 0)
						{
							socketCreated = true;
							latestPingTime = System.currentTimeMillis();
							startTheSocketChecker();	// Closes the socket once it lies idle
							startthelistener();	// Fires up the listener thread
						}
						else
						{
							// Set before sockErrorCode and read by the polling loop. No exception
							// is thrown until this flag is true.
							unableToCreateSocket = true;
							sockErrorCode = ret;
						}
					}
				};

			new Thread(runnable,"LISTENER").start();
	
			while(!socketCreated) 
			{
				try{Thread.sleep(25);}catch(Exception e){}
				if(unableToCreateSocket)
					throw new Exception();		// Unable to create the RAW socket
			}
		}
		// Failure is reported only through the exception, so callers testing the return value
		// never see false.
		return true;
	}
  

	/**
	 * A separate thread that runs parallelly to do some book keeping work like 
	 * closing the idle sockets
	 */
	private void startTheSocketChecker()
	{
		Runnable runnable = 	new Runnable()
			{
			public void run()
	    		{
					while(true)
					{
						long present = System.currentTimeMillis();
					
						// The check repeats every socketCanBeIdleTime/3 (60 s). The socket closes
						// only when no ping is running and nothing was sent for 3 minutes, and the
						// checker thread then ends.
						if((pingIsOn== 0) && ( (present - latestPingTime) > socketCanBeIdleTime))
						{
							closeCommonSocket();	// Close the common socket as it has long 
												// been lying unused
							break;
						}
						else
						{
							try
							{
								Thread.sleep(socketCanBeIdleTime / 3);
							}
							catch(Exception e)
							{
							}
						}
					}
				}
			};

		new Thread(runnable,"SOCKET CHECKER").start();
	}

  
	/**
	 * To close the common socket if it is open.
	 */
	private void closeCommonSocket() 
	{
		synchronized(lockObject)
		{
			if(socketCreated)
			{
				// Holding lockObject keeps a close from interleaving with the socket check and
				// sequence step in getResultForTheHost.
				closecommonsocket(); 
				socketCreated = false;
			}
		}
	}

	/**
	 * To reopen the socket after closing it.
	 */
	public void recreateSocket() throws Exception
	{
		synchronized(lockObject)
		{
			// Closing the open socket under the lock ends its listener before createCommonSocket
			// builds a new socket.
			closeCommonSocket();
			createCommonSocket();
		}
	}

	/**
	 * To get the result for the ping from the user installed listener 
	 * This method is a callback function by the native listener thread it
	 * will try and call this method on the NativePing object
	 * @param seqno             // sequence Number
	 */

	public void pingResult(int seqno)
	{
		Long timeOfCompletion 	= new Long(System.currentTimeMillis());
		Integer i 				= new Integer(seqno);

		// Replies arriving after getResultForTheHost has removed the number, because of timeout or
		// success, are ignored and never stored.
		if(reqVector.contains(i))
		{
			seqHash.put(i,timeOfCompletion);
		}
	}

	/**
	 * Pings the host up to the given number of tries until a reply arrives.
	 * @param host                // Host to ping
	 * @param nooftries           // Number of times the ping packet should be sent
	 * @param timeout             // Timeout for a particular ping try
	 * @param result              // To get the results back
	 * @return                    // 0 on success, otherwise the last failure value
	 */
	public int pingHost(String host, int nooftries, int timeout, Properties result)throws Exception
	{
		int check= -1;
	
		for(int i=0; i < nooftries; i++)
		{
			check= getResultForTheHost(host,timeout,result);
			if(check == 0)
				{
					if(result != null)
						result.setProperty("packetLoss",(100*i) / (i+1) + "");
					return check;
				}
		}
	
		if(result != null)
			result.setProperty("packetLoss","100");

		return check;
	}

	/**
	 * Sends one echo request to the host, creating the common socket if needed,
	 * and waits for the reply.
	 * @param host               // Host to ping
	 * @param msec               // Timeout for the reply in milliseconds
	 */
	private int getResultForTheHost(String host, int msec,Properties prop)throws Exception
	{
		int checkFlag = -1;
		int seqNo;

		synchronized(lockObject)
		{
			if(!socketCreated)
			{
				if(!createCommonSocket())
				{
					// Unable to create the socket
					return checkFlag;	// -1
				}
			}

			// Sequence numbers cycle so seqNo stays between 12 and 65002, within the 16-bit ICMP
			// sequence field. At 65000 the counter steps to 65001, and the next call resets it to
			// 11.
			if(sequencecount > 65000)
				sequencecount = 11;
			else
				++sequencecount;
		
			// seqNo is read while the lock is held, so two concurrent callers never get the same
			// number from one counter value.
			seqNo	= sequencecount + 1;
		}
	
		Integer i 	= new Integer(seqNo);

		// Clears any reply time left under this number from an earlier cycle, so an old reply is
		// not taken as the answer to this request.
		seqHash.remove(i);
		// The number must be registered before sending. pingResult drops replies whose number is
		// not in reqVector.
		reqVector.addElement(i);

		long start 	    = System.currentTimeMillis();
		checkFlag       = sendechotohost(seqNo, host);	// Send the echo request to specified address
	
		if(checkFlag == 0) // If ping request was sent out successfully
		{
			latestPingTime = System.currentTimeMillis();
			long sentTime  = System.currentTimeMillis();	// time taken from sending the msg.
			long pollTime  = 0;
			int  check     = -1;

			// The timeout is measured from just after the send. pollTime is sampled before the 25 ms
			// sleep, so one more poll can run after msec has passed.
			for(;;)
			{
				pollTime = System.currentTimeMillis();
				try{Thread.sleep(25);}catch(Exception e){}
		
				check = checkForResult(host, seqNo, start, prop);

				if(check == 0)
				{
					// Ping succeded
					checkFlag = 0;
					break;
				}
				else if((pollTime - sentTime ) > msec)
				{
					// Ping failed
					checkFlag = -1;
					break;
				}
			}
		}

		reqVector.removeElement(i);
		return checkFlag;
	}

	/**
	 * This method will check if the reply for the sequence number has arrived
	 * and records the response time.
	 * @param host               // Host that was pinged
	 * @param seqNo              // Sequence number of the request
	 * @param start              // Time the request was sent
	 * @param prop               // To get the response time back
	 */
	private int checkForResult(String host, int seqNo, long start, Properties prop)
	{
		int check = -1;
		
		Integer i = new Integer(seqNo);

		if(seqHash.containsKey(i))
		{
			check = 0;

			// The request successful
			long end = ((Long) seqHash.remove(i)).longValue();

			if(prop != null)
				prop.setProperty("responseTime",(end - start ) + "");
		 
			return check;
		}

		return check;	// -1
	}  
}
