package sollerix.toponavigator.maps.data;

import android.graphics.Color;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that only uses the text of {@code XYZM} and {@code multiplier} elements.
 * 
 * The first coordinate of an {@code XYZM} list is absolute; the following ones are
 * offsets scaled by the multiplier, and their altitudes are added up.
 * Each parsed list becomes a {@link Track} that is merged into {@code currentLayer}.
 */
public class CoordinateXmlHandler extends DefaultHandler
{
	private boolean keepAll;
	String xyzmText = "";
	boolean readingText = false;
	private double multiplier = 0.00001;
	StringBuilder textBuffer = new StringBuilder();
	int segmentCount = 0;
	public Track currentLayer = null;
	public int lineColor = Color.RED;
	public int lineWidth = 18;
	public int layerOrder=0;
	public String layerName;

	/**
	 * Returns the index of the last separator (whitespace or comma) after the token
	 * starting at toStart, the last index of the string for a trailing token,
	 * or -1 if there is no token.
	 */
	private static int findTokenEnd(String str, int toStart)
	{
		boolean foundComma=false;
		int toReturn = -1;
		int counter = 0;
		int len = str.length();
		for (counter=toStart;counter<len;counter++)
		{
			int i=str.charAt(counter);						
			if ((i>32)&&(i!=44))
			{
				if (foundComma==true)
					return toReturn;  
			}
			else
			{
				foundComma=true;
				toReturn = counter;
			}										
		}				
		
		if (counter!=toStart)
		{
			//there was a last token.
			if (counter==len)
			{				
				toReturn = len-1;
			}
		}
		else
		{
			toReturn=-1;	//there was no token since start!
		}
		
		return toReturn;
	}

	private void parseCoordinates()
	{
		if (xyzmText==null) return;
		double lat = 0;
		double lng = 0;
		double height = 0;
		String coordinates = xyzmText.trim();
		xyzmText=null;

		Track myLayer=null;

		int toStart = 0;
		int tokenindex= 0;
		int toEnd;

		coordinates = coordinates.trim();
		String segmentName = layerName;

		while ((toEnd = findTokenEnd(coordinates, toStart))!=-1)
		{
			String token = coordinates.substring(toStart, toEnd + 1);
			token = token.replace(',', ' ').trim();

			String[] xyz = token.split("#");
			if ((xyz!=null)&&(xyz.length>=2))
			{
				try
				{
					if ((tokenindex == 0))
					{
						lng = Double.parseDouble(xyz[0]);
						lat = Double.parseDouble(xyz[1]);
						if (xyz.length<3)
							height = 0;
						else
							height = Double.parseDouble(xyz[2]);
					}
					else
					{
						lng = Double.parseDouble(xyz[0]) * multiplier + lng;
						lat = Double.parseDouble(xyz[1]) * multiplier + lat;

						//add the altitude to the previous one.
						height += (xyz.length<3) ? 0 : Double.parseDouble(xyz[2]);
					}

					Waypoint xyzpos = new Waypoint();
					xyzpos.setLatitude(lat);
					xyzpos.setLongitude(lng);
					xyzpos.setTime(xyzpos.getTime());
					xyzpos.setAltitude(height);
					xyzpos.setSpeedKmh(xyzpos.getSpeedKmh());
					xyzpos.setAccuracy(xyzpos.getAccuracy());

					if (myLayer==null)
					{
						myLayer = new Track(xyzpos);					
						myLayer.setOrder(layerOrder);
						myLayer.setLineColor(lineColor);
						myLayer.setLineWidth(lineWidth);
						myLayer.setName(segmentName);
					}
					else
					{
						myLayer.appendPoint(xyzpos);
					}

				}
				catch (NumberFormatException e)
				{
					//a malformed coordinate ends the list: every later offset builds on it.
					break;
				} 
			}
			//next token
			toStart=toEnd+1;
			tokenindex++;
		}

		if ((myLayer!=null) && (myLayer.getPointCount()>=2))
		{
			if (currentLayer==null)
			{
				currentLayer=myLayer;
			}
			else
			{
				currentLayer.addSubTrack(myLayer);
			}
			if (keepAll==false)	
			{			
				//hand off the merged layer once it has grown large.
				if ((currentLayer.getPoints()!=null)&&(currentLayer.getPoints().size()>50))
				{
					currentLayer.saveToDatabase(segmentName, false);
					currentLayer=null;
				}
			}
		}
	}

	/**
	 * Sets whether the merged layer is kept instead of being handed off once it has grown large.
	 * @param value
	 */
	public void setKeepAll(boolean value) {
		this.keepAll=value;		
	}

	public void characters (char ch[], int start, int length)
	{
		if (readingText==true)
		{
			textBuffer.append(new String(ch, start, length));
		}
	}

	public void endElement (String uri, String localName, String qName)
	{
		if ((localName.equalsIgnoreCase("XYZM")))
		{
			xyzmText = textBuffer.toString();	
			parseCoordinates();
		}
		if ((localName.equalsIgnoreCase("multiplier")))
		{
			multiplier = Double.parseDouble(textBuffer.toString());
		}

		textBuffer.setLength(0);
		readingText=false;
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) {	
		if ((name.equalsIgnoreCase("XYZM")))
		{
			readingText=true;
		}
		if ((name.equalsIgnoreCase("multiplier")))
		{
			readingText=true;
		}
	}
}
