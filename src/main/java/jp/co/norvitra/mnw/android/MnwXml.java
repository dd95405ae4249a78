/*
 * Keeps a small user record, an id plus the time it was requested, as XML in the app's private
 * file mnwfile.xml. read and write move UTF-8 text to and from private storage. readUserXml loads
 * the file and parses it into a UserXml, and saveUserXml serializes one and writes it back.
 * Failures are reported by a return value of null or false rather than by an exception.
 */
package jp.co.norvitra.mnw.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class MnwXml
{
	// SDKの設定を保存するファイルクラス
	
	private Context _context;
	
	
	public MnwXml(Context context)
	{
		_context = context;
	}

	

	public String read(String fileName)
	{
		BufferedReader bufferedReader = null;
		String buffer = "";
		String lineBuffer;

		try
		{
			bufferedReader = new BufferedReader(new InputStreamReader(_context.openFileInput(fileName), "UTF-8"));
			
			// Lines are joined with their terminators dropped, so multi-line text comes back as
			// one line; a missing file gives null and an empty file gives "".
			while ((lineBuffer = bufferedReader.readLine()) != null)
			{
				buffer += lineBuffer;
			}
		}
		catch (Exception ex)
		{
			buffer = null;
		}
		finally
		{
			if(bufferedReader != null)
			{
				try
				{
					bufferedReader.close();
				}
				catch (Exception ex)
				{
				}
			}
		}
		
		return buffer;
	}
	
	
	
	
	
	
	
	
	public boolean write(String fileName, String str)
	{
		PrintWriter outputWriter = null;
		boolean result = false;
		
		try
		{
			// MODE_PRIVATE replaces any earlier content of the file.
			outputWriter = new PrintWriter(new OutputStreamWriter(_context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8"));
			outputWriter.append(str);
			
			result = true;
		}
		catch (Exception ex)
		{
			
		}
		finally
		{
			if(outputWriter != null)
			{
				try
				{
					outputWriter.close();
				}
				catch (Exception ex)
				{
				}
			}
		}
		
		return result;	
		
	}
	
	
	
	
	public UserXml readUserXml()
	{
		String buffer = this.read(UserXml.USER_XML_FILENAME);
		UserXml userXml = null;
				
		// A missing, empty or unparseable file yields null, so callers must handle null.
		if ((buffer != null) &&(buffer.length() != 0))
		{
			userXml = new UserXml();
			if (!userXml.parse(buffer))
			{
				userXml = null;
			}
		}
		
		return userXml;
	}
	
	public boolean saveUserXml(UserXml userXml)
	{
		String str = userXml.toString();
		// A serialization failure returns false without touching the file.
		return (str != null) && this.write(UserXml.USER_XML_FILENAME, str);
	}
	
	
	public UserXml newUserXml()
	{
		return new UserXml();
	}
	
	


	final class UserXml
	{
		public static final String USER_XML_FILENAME = "mnwfile.xml";

		public String _mnwId;
		public Calendar _mnwidRequestDate;
		
		public UserXml()
		{
			_mnwId = "";
			_mnwidRequestDate = Calendar.getInstance();
			// A new record's request time defaults to two hours before now.
			_mnwidRequestDate.add(Calendar.HOUR, -2);
		}
		
		public boolean parse(String str)
		{
			try
			{
				DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
				// DTDと外部エンティティを読み込ませない
				try
				{
					// Forbidding any DOCTYPE keeps entity definitions out. A parser without this
					// feature throws; that exception is ignored, so parsing continues with only
					// entity expansion turned off.
					dbfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				}
				catch (Exception ex)
				{
				}
				dbfactory.setExpandEntityReferences(false);
				DocumentBuilder documentBuilder = dbfactory.newDocumentBuilder();
				Document document = documentBuilder.parse(new ByteArrayInputStream(str.getBytes("utf-8")));
				// The document's first child is taken as the root element; unknown child elements
				// are skipped and missing ones keep the constructor defaults.
				Node root = document.getFirstChild();
				NodeList childNodes = root.getChildNodes();
				int childCount = childNodes.getLength();
				Node childNode;
				String nodeName;
				
				for (int i = 0; i < childCount; ++i)
				{
					childNode = childNodes.item(i);
					nodeName = childNode.getNodeName();
					
					if (nodeName.equals("mnwuserid"))
					{
						_mnwId = childNode.getTextContent();
					}
					else if (nodeName.equals("mnwidRequestDate"))
					{
						try
						{
							// The pattern is year/month/day followed by 24-hour time with seconds,
							// matching toString, and it is read in the default time zone. Text
							// that does not match leaves the date null while parse still returns
							// true.
							_mnwidRequestDate.setTime((new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).parse(childNode.getTextContent()));
						}
						catch (Exception ex)
						{
							_mnwidRequestDate = null; 
						}
					}
				}
				
				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		
		/**
		 * Builds a Data root holding mnwuserid and mnwidRequestDate elements, the shape parse
		 * reads back, and returns the serialized text, or null on any failure.
		 */
		public String toString()
		{
			
			try
			{
				DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder documentBuilder = dbfactory.newDocumentBuilder();
				Document document = documentBuilder.newDocument();
				Element root = document.createElement("Data");
				document.appendChild(root);
				
				Element newElement = document.createElement("mnwuserid");
				newElement.appendChild(document.createTextNode(_mnwId));
				root.appendChild(newElement);

				newElement = document.createElement("mnwidRequestDate");
				newElement.appendChild(document.createTextNode((new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(_mnwidRequestDate.getTime())));
				root.appendChild(newElement);
				
				StringWriter sw = new StringWriter();
				TransformerFactory tfactory = TransformerFactory.newInstance();
				Transformer transformer = tfactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
				transformer.transform(new DOMSource(document), new StreamResult(sw));
				
				
				return sw.toString();
			}
			catch(Exception ex)
			{
				return null;
			}

		}	
	}
	
}
