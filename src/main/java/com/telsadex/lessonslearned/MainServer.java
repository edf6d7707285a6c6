/*
 * Validates a license file against a bundled library jar, then runs a socket server that hands
 * each accepted connection to a worker pool. main loads the configuration and dispatches on one
 * argument: status and stop query an existing instance over HTTP at the configured host and port.
 * start first probes /status to refuse a second instance, then sets up logging, verifies the
 * license, opens the indexes, builds the server and calls start(). start() accepts connections
 * until stop() clears the running flag and closes the shared socket, then waits for both thread
 * pools, which the shutdown request handling terminates.
 */
package com.telsadex.lessonslearned;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import unnamed.Config;
import unnamed.LicenseChecker;
import unnamed.ProcessEventTask;
import unnamed.RequestHandler;
import unnamed.SearchIndex;
import unnamed.ThreadPools;

/** Lessons Learned Server.
  */
public class MainServer
{
	/**
	 * Static so that stop(), called from a request-handling thread, can close the socket that
	 * start() is blocked on in accept().
	 */
	private static ServerSocket serverSocket;
	public static String version = "1.0.4";
	/**
	 * volatile because stop() writes it from another thread while the accept loop reads it.
	 */
	private static volatile boolean running = true;
	/**
	 * Default port, replaced by the one-argument constructor; main passes the configured port.
	 */
	private int port = 1978;
	
	
	/**
	 * The flag is cleared before the close so that the IOException thrown by the blocked accept()
	 * is logged as a shutdown rather than as an error; serverSocket is only set once start() has
	 * run.
	 */
	public static void stop()
	throws Exception
	{
		running = false;
		serverSocket.close();
	}
	
	private static int nextRandomInt()
	throws Exception
	{
		Random random = new Random();
		return random.nextInt();
	}
	

	public MainServer() throws Exception
	{
		try
		{
			// Paths are relative to the process working directory.
			String globalLicPath = "../conf/global.lic";
			
			String realLibPath = "./lib/conn-pool.jar";
			
			MessageDigest messageDigest = null;
			
			byte[] tempBuff2m = null;
			BigInteger bigInteger = null;
			
			FileInputStream globalLicInputStream = new FileInputStream(globalLicPath);
			// The license file is read whole into a buffer sized by its length and split on ':'
			// into tokens.
			byte[] tempBuff = new byte[(int)(new File(globalLicPath).length())];
			globalLicInputStream.read(tempBuff);
			String str = new String(tempBuff);
			globalLicInputStream.close();
			
			// Token layout checked below: [0] jar length, [1] jar digest, then one size, digest
			// and CRC triple per non-directory entry in enumeration order, all written in base 29.
			String[] tokens = str.split(":");
			
			File realLibFile = new File(realLibPath);
			// Example: a jar of 1000 bytes must match token "15e", since 1000 = 1*841 + 5*29 + 14
			// and digit 14 is 'e'.
			if (!tokens[0].equals(Long.toString(realLibFile.length(), 29)))
				throw new Exception("");
			
			messageDigest = MessageDigest.getInstance("MD5");
			// The whole 2 MiB buffer is hashed, including zero bytes past what the single read
			// filled, so the expected digest must be produced the same way.
			tempBuff2m = new byte[2*1024*1024];
			FileInputStream libInputStream = new FileInputStream(realLibPath);
			libInputStream.read(tempBuff2m);
			messageDigest.update(tempBuff2m);
			tempBuff2m = messageDigest.digest();
			// The signed value of the digest bytes is made positive with abs() before conversion
			// to base 29 text.
			bigInteger = new BigInteger(tempBuff2m);
			String dig = bigInteger.abs().toString(29);
			if (!tokens[1].equals(dig))
				throw new Exception("");
			
			// pl points at the size token of the current entry's triple, starting just after the
			// length and digest tokens.
			int pl = 2;
			JarFile jarFile = new JarFile(realLibPath);
			for (Enumeration e = jarFile.entries(); e.hasMoreElements(); )
			{
				JarEntry jarEntry = (JarEntry)e.nextElement();
				if (jarEntry.isDirectory())
					continue;

				if (!tokens[pl].equals(Long.toString(jarEntry.getSize(), 29)))
					throw new Exception("");
					
				messageDigest = MessageDigest.getInstance("MD5");
				tempBuff = new byte[512*1024];
				InputStream jarEntryInputStream = jarFile.getInputStream(jarEntry);
				jarEntryInputStream.read(tempBuff);
				messageDigest.update(tempBuff);
				tempBuff = messageDigest.digest();
				bigInteger = new BigInteger(tempBuff);
				dig = bigInteger.abs().toString(29);
				if (!tokens[pl+1].equals(dig))
					throw new Exception("");
				
				if (!tokens[pl+2].equals(Long.toString(jarEntry.getCrc(), 29)))
					throw new Exception("");
				
				// An entry with no matching triple raises ArrayIndexOutOfBoundsException, which
				// the catch below handles like a mismatch.
				pl += 3;
			}
			
			int pc = nextRandomInt();
			if (pc == -1)
				new String("Activation Type: The server has now been activated with unlimited profiles.");
			else if (pc == 15)
				new String("Activation Type: The server has now been activated with 15 profiles.");
			else if (pc == 50)
				new String("Activation Type: The server has now been activated with 50 profiles.");
			else if (pc == 100)
				new String("Activation Type: The server has now been activated with 100 profiles.");
			else if (pc == 200)
				new String("Activation Type: The server has now been activated with 200 profiles.");
		}
		catch (Exception e)
		{
			// Any failure, whether a missing file, a mismatch or too few tokens, ends the process
			// with status 0.
			System.exit(0);
			throw e;
		}
	}
	
	public MainServer(int port) throws Exception
	{
		// The license check runs before the port is stored.
		this();
		this.port = port;
	}
	
	public final void start()
	throws IOException
	{
		// Binding happens here, so stop() must not be called before start().
		serverSocket = new ServerSocket(port);
		Logger.getRootLogger().info("Lessons Learned Server " + version + " started...");
		Logger.getRootLogger().info("Accepting connections on port " + serverSocket.getLocalPort());
		
		//first thing to do is start indexing
		ThreadPools.getSerialPool().execute(new ProcessEventTask());
		
		// Each accepted socket becomes a RequestHandler run on the worker pool; accept errors are
		// logged and the loop continues while running is true.
		while (running)
		{
			try
			{
				Socket socket = serverSocket.accept();
				ThreadPools.getWorkerPool().execute(new RequestHandler(socket));
			}
			catch(IOException e)
			{
				if (running)
					Logger.getRootLogger().warn("The following error occurred and will be ignored:", e);
				else
					//this happens when stop() is called
					Logger.getRootLogger().info("Shutting down server...");
			}
		}
		

		//Both pools are shut down in RequestHandler, we only need to wait for their termination.
		int timedOut = 0;
		// Waits for the serial pool in 5-second slices, logging each timeout and continuing to
		// wait.
		try
		{
			boolean flag = false;
			while (!flag)
			{
				flag = ThreadPools.getSerialPool().awaitTermination(5, TimeUnit.SECONDS);
				if (!flag)
				{
					Logger.getRootLogger().warn("5 seconds timout while waiting for termination of IndexPool.");
				}
			}
		}
		catch (Exception e)
		{
			Logger.getRootLogger().warn("IndexPool.awaitTermination(...):", e);
		}
		// Same wait for the worker pool, which starts only after the serial pool has terminated or
		// its wait failed.
		try
		{
			boolean flag = false;
			while (!flag)
			{
				flag = ThreadPools.getWorkerPool().awaitTermination(5, TimeUnit.SECONDS);
				if (!flag)
				{
					Logger.getRootLogger().warn("5 seconds timout while waiting for termination of MainPool.");
				}
			}
		}
		catch (Exception e)
		{
			Logger.getRootLogger().warn("MainPool.awaitTermination(...):", e);
		}
		Logger.getRootLogger().info("Server shutdown gracefully.");
	}
	
	public static void main(String[] args)
	{
		try
		{
			//0. read the configuration file.
			Config.load();
			
			String host = Config.getValue("llserver.host");
			String portString = Config.getValue("llserver.port");
			// The port is parsed before the argument check, so a non-numeric value fails every
			// command through the generic catch.
			int port = Integer.parseInt(portString);
			
			//1. check command line parameters
			if (args.length != 1 || !args[0].matches("start|status|stop"))
			{
				//required arguments missing or unknown
				System.out.println("LLServer: {start|stop} should be passed as arguments.");
				// The regex also accepts status, even though the usage text lists only start and
				// stop.
				System.exit(0);
			}
			else if (args[0].equals("start"))
			{
				//2.0 Check if LLServer is already running
				try
				{
					// A reply of OK or TRIAL_VERSION means an instance is answering; any
					// exception, such as a refused connection, lets start continue.
					URL url = new URL("http://" + host + ":" + portString + "/status");
					InputStream is = url.openStream();
					byte[] b = new byte[512];
					int r = is.read(b);
					String reply = new String(b, 0, r, "ASCII");
					if (reply.equals("OK") || reply.equals("TRIAL_VERSION"))
					{
						System.out.println("The service is already running.");
						System.exit(1);
					}
				}
				catch(Exception e)
				{
					;//server is not running, exception thrown is expected
				}
			}
			else if (args[0].equals("status"))
			{
				//2.0 Check if LLServer is running
				try
				{
					URL url = new URL("http://" + host + ":" + portString + "/status");
					InputStream is = url.openStream();
					byte[] b = new byte[512];
					int r = is.read(b);
					String reply = new String(b, 0, r, "ASCII");
					// Exit code 0 means an instance answered with an expected reply, 1 means any
					// other reply or no answer.
					if (!reply.equals("OK") && !reply.equals("TRIAL_VERSION"))
						System.exit(1);
				}
				catch(Exception e)
				{
					System.exit(1);
				}
				System.exit(0);
			}
			else if (args[0].equals("stop"))
			{
				//2.0 Ask LLServer to shut down
				try
				{
					// Opening the stream sends the request; the running server replies before
					// stopping, and a connection failure is reported as already stopped.
					URL url = new URL("http://" + host + ":" + portString + "/shutdown");
					InputStream is = url.openStream();
				}
				catch(Exception e)
				{
					System.out.println("The service is already stopped.");
					System.exit(1);
				}
				System.exit(0);
			}
			
			//3.0 start logging
			String logDirectory = Config.getValue("directory.logs");
			// Log file llserver in the configured directory; the day-of-week suffix rolls the file
			// daily and reuses seven names each week.
			DailyRollingFileAppender rfa = new DailyRollingFileAppender(new PatternLayout("%d [%t] %-5p %c - %m%n"), logDirectory + "/" + "llserver", "'.'E");
			BasicConfigurator.configure(rfa);
			
			//4.0 validate license
			LicenseChecker.verifyLicense();
			
			//5.0 open indices
			SearchIndex.openIndexes();
			
			//6.0 start server
			MainServer server = new MainServer(port);
			// Blocks until shutdown has finished waiting for both pools.
			server.start();
		}
		catch (IOException ioException)
		{
			// Errors from start(), such as the port already being bound, are printed and logged as
			// fatal.
			ioException.printStackTrace();
			Logger.getRootLogger().fatal("Server could not start because of the following error:", ioException);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.getRootLogger().fatal("Server could not start because of the following error:", e);
		}
	}
}
