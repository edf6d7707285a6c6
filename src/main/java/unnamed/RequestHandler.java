/*
 * Serves one HTTP request per accepted socket: run() reads the request line, skips headers, splits
 * the path from the query string and dispatches on the path to write a plain-text or XML reply,
 * then pauses and closes the socket. The constructor, which runs on the accept thread, and the
 * /status branch occasionally repeat the license-file and jar comparison; on failure they shut
 * down both thread pools, using the same calls as /shutdown. /shutdown also stops the server
 * socket, ending the accept loop so MainServer.start() can wait for the pools.
 */
package unnamed;

import com.telsadex.lessonslearned.MainServer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/** Handles one http request. The socket is closed once the request
  * has been processed.
  * */
public final class RequestHandler extends Thread
{
	
	/**
	 * Owned by this handler and closed in the finally block of run().
	 */
	private Socket socket;
	
	public RequestHandler(Socket socket)
	{
		this.socket = socket;
		
		Random random = new Random();
		// nextInt() % 1400 is zero for about one handler in 1400, so this check rarely delays the
		// accept loop that constructs handlers.
		if (random.nextInt() % 1400 == 0)
		{
			String globalLicPath = "../conf/global.lic";
			
			String realLibPath = "./lib/conn-pool.jar";
			
			MessageDigest messageDigest = null;
			
			byte[] tempBuff2m = null;
			BigInteger bigInteger = null;

			try
			{
			FileInputStream globalLicInputStream = new FileInputStream(globalLicPath);
			byte[] tempBuff = new byte[(int)(new File(globalLicPath).length())];
			globalLicInputStream.read(tempBuff);
			globalLicInputStream.close();
			String str = new String(tempBuff);
			
			// Same token layout as the startup check; this pass skips tokens[0] and each entry's
			// CRC token.
			String[] tokens = str.split(":");
			
			messageDigest = MessageDigest.getInstance("MD5");
			tempBuff2m = new byte[2*1024*1024];
			FileInputStream libInputStream = new FileInputStream(realLibPath);
			libInputStream.read(tempBuff2m);
			messageDigest.update(tempBuff2m);
			tempBuff2m = messageDigest.digest();
			bigInteger = new BigInteger(tempBuff2m);
			String dig = bigInteger.abs().toString(29);
			if (!tokens[1].equals(dig))
				throw new Exception("");
			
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
				
				pl += 3;
			}
			}
			catch (Exception e)
			{
				// The serial pool is stopped at once and the worker pool after its queued tasks,
				// which lets MainServer.start() finish waiting.
				ThreadPools.getSerialPool().shutdownNow();
				ThreadPools.getWorkerPool().shutdown();
			}
		}
	}
	
	@Override
	public final void run()
	{
		try
		{
			// Each branch writes its own headers and flushes explicitly.
			BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
			Writer writer = new OutputStreamWriter(bos);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ASCII"));
			
			String line = reader.readLine();
			if (line == null)
				throw new Exception("http request sent is empty.");
			
			// For "GET /search?q=a HTTP/1.0", tokens[1] is "/search?q=a".
			String[] tokens = line.split("\\s");
			
			while (null != reader.readLine() && reader.ready());	//ignore request headers
			
			// "/search?q=a&p=2" gives command "/search" and parameters "q=a&p=2"; text after a
			// second '?' is dropped.
			String[] fragments = tokens[1].split("\\?");		//we have now command and possibly url params
			
			String command = fragments[0];
			String commandParams = new String("");
			if (fragments.length > 1)			//if there are url parameters
				commandParams = fragments[1];	//then use them
			
			if (command.equals("/index_request"))
			{
				writer.write("HTTP/1.0 200 OK\r\n");
				writer.write("Server: LessonsLearned\r\n");
				writer.write("Content-type: text/plain\r\n\r\n");
				writer.write("OK");
				writer.flush();
				
				// The reply is flushed before indexing is queued, so the client does not wait for
				// it.
				ThreadPools.getSerialPool().execute(new ProcessEventTask());
			}
			else if (command.equals("/shutdown"))
			{
				Logger.getRootLogger().info("/shutdown request was received. OK.");
				writer.write("HTTP/1.0 200 OK\r\n");
				writer.write("Server: LessonsLearned\r\n");
				writer.write("Content-type: text/plain\r\n\r\n");
				writer.write("OK");
				writer.flush();
				// The pause lets the reply leave before the socket is closed and the server socket
				// shut, which makes accept() throw the expected IOException.
				Thread.sleep(100);
				socket.close();
				MainServer.stop();	//stop server - server accept of socket will throw IOException that is expected
				ThreadPools.getSerialPool().shutdownNow();
				ThreadPools.getWorkerPool().shutdown();
			}
			else if (command.equals("/profileslimit"))
			{
				writer.write("HTTP/1.0 200 OK\r\n");
				writer.write("Server: LessonsLearned\r\n");
				writer.write("Content-type: text/plain\r\n\r\n");
				writer.write(LicenseChecker.getSeatCount() + "");
				writer.flush();
			}
			else if (command.equals("/version"))
			{
				writer.write("HTTP/1.0 200 OK\r\n");
				writer.write("Server: LessonsLearned\r\n");
				writer.write("Content-type: text/plain\r\n\r\n");
				writer.write(MainServer.version);
				writer.flush();
			}
			else if (command.equals("/status"))
			{
				writer.write("HTTP/1.0 200 OK\r\n");
				writer.write("Server: LessonsLearned\r\n");
				writer.write("Content-type: text/plain\r\n\r\n");
				// main treats both OK and TRIAL_VERSION as a running instance.
				if (!LicenseChecker.checkClasspath())
					writer.write("TRIAL_VERSION");
				else
					writer.write("OK");
				writer.flush();
				
				Random random = new Random();
				// About one /status request in 200 repeats the check, here comparing the jar
				// digest and each entry's CRC token at pl+2.
				if (random.nextInt() % 200 == 0)
				{
					String globalLicPath = "../conf/global.lic";
					
					String realLibPath = "./lib/conn-pool.jar";
					
					MessageDigest messageDigest = null;
					
					byte[] tempBuff2m = null;
					BigInteger bigInteger = null;

					try
					{
					FileInputStream globalLicInputStream = new FileInputStream(globalLicPath);
					byte[] tempBuff = new byte[(int)(new File(globalLicPath).length())];
					globalLicInputStream.read(tempBuff);
					globalLicInputStream.close();
					String str = new String(tempBuff);
					
					String[] tokens2 = str.split(":");
					
					messageDigest = MessageDigest.getInstance("MD5");
					tempBuff2m = new byte[2*1024*1024];
					FileInputStream libInputStream = new FileInputStream(realLibPath);
					libInputStream.read(tempBuff2m);
					messageDigest.update(tempBuff2m);
					tempBuff2m = messageDigest.digest();
					bigInteger = new BigInteger(tempBuff2m);
					String dig = bigInteger.abs().toString(29);
					if (!tokens2[1].equals(dig))
						throw new Exception("");
					
					int pl = 2;
					JarFile jarFile = new JarFile(realLibPath);
					for (Enumeration e = jarFile.entries(); e.hasMoreElements(); )
					{
						JarEntry jarEntry = (JarEntry)e.nextElement();
						if (jarEntry.isDirectory())
							continue;
		
						if (!tokens2[pl+2].equals(Long.toString(jarEntry.getCrc(), 29)))
							throw new Exception("");
							
						pl += 3;
					}
					}
					catch (Exception e)
					{
						ThreadPools.getSerialPool().shutdownNow();
						ThreadPools.getWorkerPool().shutdown();
					}
				}
				
			}
			else if (command.equals("/reload"))
			{
				// The license is re-verified before any output, so an exception from
				// verifyLicense() leaves the client with no reply.
				LicenseChecker.verifyLicense();
				writer.write("HTTP/1.0 200 OK\r\n");
				writer.write("Server: LessonsLearned\r\n");
				writer.write("Content-type: text/plain\r\n\r\n");
				if (!LicenseChecker.checkClasspath())
					writer.write("FAILED");
				else
					writer.write("OK");
				writer.flush();
			}
			else if (command.equals("/search"))
			{
				Logger.getRootLogger().info(tokens[1]);
				//parse parameters
				String query = new String("");
				// Defaults used when a parameter is absent: page 1 and empty query and ids.
				int pageNumber = 1;
				String browsingUid = new String("");
				String currentUid = new String("");
				String[] params = commandParams.split("\\&");
				for (int i=0; i< params.length; ++i)
				{
					// "q=a%20b" gives key q and value "a%20b"; "q", "q=" and "x=a=b" each leave
					// the value empty.
					String[] param = params[i].split("\\=");
					String[] keyvalue = new String[2];
					keyvalue[0] = param[0];
					keyvalue[1] = "";					//default value for the value of the parameter
					if (param.length == 2)
						keyvalue[1] = param[1];	//change the default value of the parameter
					//decode parameter value --> it is url encoded
					keyvalue[1] = URLDecoder.decode(keyvalue[1]);
					
					
					if (keyvalue[0].equals("q"))
						query = keyvalue[1];
					else if (keyvalue[0].equals("p"))
					{
						// A non-numeric p throws before any header is written, so the client gets
						// no reply; 0 becomes 1, but negative values pass through.
						pageNumber = Integer.parseInt(keyvalue[1]);
						
						if (pageNumber == 0) pageNumber = 1;
					}
					else if (keyvalue[0].equals("s"))
					{
						currentUid = keyvalue[1];
					}
					else if (keyvalue[0].equals("uid"))
					{
						browsingUid = keyvalue[1];
					}
				}
				
				//write headers
				writer.write("HTTP/1.0 200 OK\r\n");
				writer.write("Server: LessonsLearned\r\n");
				writer.write("Content-type: text/xml\r\n\r\n");
				
				// Static page size, shared by all handlers, set before each search.
				SearchWriter.pageSize = 10;
				Random random = new Random();
				// When the classpath check fails, about a third of searches reply TRIAL_VERSION
				// after a one-second delay instead of results.
				if (!LicenseChecker.checkClasspath() && random.nextInt() % 3 == 0)
				{
					writer.write("TRIAL_VERSION");
					Thread.sleep(1000);
				}
				else
				{
					try
					{
						SearchWriter.writeResults(writer, query, pageNumber, currentUid, browsingUid);
					}
					catch (Exception e)
					{
						Logger.getRootLogger()
								.warn("An error occurred while processing the search query ["
										+ query + "]. An 'EMPTY' result set will be returned.", e);
						// A failed search still answers 200 with the body EMPTY.
						writer.write("EMPTY");
					}
				}
				writer.flush();
				
			}
			else
			{
				// Unknown commands are only logged; the client receives no reply before the socket
				// closes.
				Logger.getRootLogger().warn("Unknown command [" + command + "] sent to LLServer.");
			}
		}
		catch (Exception e)
		{
			Logger.getRootLogger().warn("An error took place while processing a request in MainTask:", e);
		}
		finally
		{
			try
			{
				// Every path pauses 100 ms before closing, including /shutdown, which has already
				// closed the socket.
				Thread.sleep(100);
				socket.close();
			}
			catch (IOException e)
			{
				Logger.getRootLogger().warn("An error took place while closing the socket connection:", e);
			}
			catch (Exception e)
			{
				;//interrupted while sleeping. Ignore.
			}
				
		}
	}
}
