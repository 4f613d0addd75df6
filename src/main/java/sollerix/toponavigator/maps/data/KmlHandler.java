/*
 * Imports KML into TrackDatabase as SAX events arrive. Text from coordinates, name, description,
 * styleUrl and LineStyle color and width is buffered and stored in fields when each element
 * closes. A closing Point saves a waypoint when lineMode is off, and a closing LineString saves a
 * track when lineMode is on. Each Track inside a MultiTrack is gathered in a TrackData and saved
 * when it closes. Every geometry uses the values last stored, and once ExportWriter.aborted is set
 * every callback returns at once.
 */
package sollerix.toponavigator.maps.data;

import java.util.ArrayList;

import org.xml.sax.helpers.DefaultHandler;

public class KmlHandler extends DefaultHandler {
	private TrackData track;
	/**
	 * Both are stored with prefix in front. name stays in effect until the next name element
	 * closes, while description is reset after each saved point.
	 */
	String name = "";
	String description = "";
	/**
	 * Set when coordinates closes and nulled by the flush that consumes it, so one coordinates
	 * block feeds at most one geometry.
	 */
	String coordinatesText = "";
	boolean collecting = false;
	boolean inLineStyle = false;
	StringBuilder text = new StringBuilder();
	String prefix = "";
	public int pointCount = 0;
	public int lineCount = 0;
	/**
	 * Applies to the next LineString processed, after which it returns to these defaults.
	 */
	public int lineColor = 0xff0000FF;
	public int lineWidth = 5;
	private String styleUrl = "";

	private boolean lineMode = false; // Sinon, on se contente d'enregistrer les
										// points uniques

	// 0 en dehors d'un cadre traité comme MultiTrack, 1 cadre enveloppe traité
	// comme MultiTrack, 2 cadre enveloppe pour une boucle Track avec à
	// l'intérieur des "when", des "coord" et des "gx:value"
	private int nestingState = 0;

	/**
	 * Returns 0 when index is past the end or the text does not parse. Anything from a # after the
	 * first character is dropped, so 2.35#a gives 2.35, while a leading # makes parsing fail and
	 * gives 0.
	 */
	private double parseCoordinateAt(String[] parts, int index) {
		double value = 0;
		if (parts != null && index <= parts.length - 1) {
			String text = parts[index];
			// On ignore à partir du '#' le cas échéant
			int number = text.indexOf("#");
			if (number > 0) {
				text = parts[index].substring(0, number);
			}
			try {
				value = Double.parseDouble(text);
			} catch (NumberFormatException e) {
				value = 0;
			}
		}
		return value;
	}

	/**
	 * Returns the index of the last whitespace in the run that follows the token starting at
	 * firstIndex. If no whitespace follows, it returns the last index of the text, and if
	 * firstIndex is at or past the end, it returns -1. For 1,2,0 3,4,0 it returns 5 from 0, 10
	 * from 6, and -1 from 11. Running to the end of a whitespace run puts the next start on a
	 * token.
	 */
	private static int findTokenEnd(String text, int firstIndex) {
		int index = 0;
		boolean inWhiteBlock = false;
		int end = -1;
		int startIndex = firstIndex;
		int max = text.length();

		index = startIndex;
		while (index < max) {
			char c = text.charAt(index);
			if (c <= ' ') {
				inWhiteBlock = true;
				end = index;
			} else {
				if (inWhiteBlock) {
					return end;
				}
			}
			index++;
		}
		if (index != startIndex) {
			if (index == max) {
				end = max - 1;
				return end;
			}
		}
		return end;
	}

	/**
	 * Saves the gathered positions as one Track named after the last name seen. A track with no
	 * positions saves nothing, and track is dropped in both cases.
	 */
	private void flushTrack() {
		if (track != null) {
			ArrayList<Waypoint> points = track.getPoints();
			if (points.size() > 0) {
				String trackName = name == null ? "-" : name;
				Track line = new Track(points.get(0));
				for (int pointIndex = 1; pointIndex < points.size(); pointIndex++) {
					line.appendPoint(points.get(pointIndex));
				}
				line.saveToDatabase(trackName, false);
				lineCount += 1;
			}
			track = null;
		}
	}

	// Point
	private void flushPoint() {
		if (!lineMode && coordinatesText != null) {
			String coordinatesString = coordinatesText.trim();
			// Nulled before use, so a later Point with no coordinates of its own saves nothing.
			coordinatesText = null;
			String point = coordinatesString.trim();
			// Tuples are longitude,latitude,altitude, so x becomes the longitude and y the
			// latitude. Missing parts become 0.
			String[] coordinates = point.split(",");
			double x = 0;
			double y = 0;
			double z = 0;
			x = parseCoordinateAt(coordinates, 0);
			y = parseCoordinateAt(coordinates, 1);
			z = parseCoordinateAt(coordinates, 2);
			Waypoint trackPoint = new Waypoint();
			trackPoint.setLatitude(y);
			trackPoint.setLongitude(x);
			String trackName = name == null ? "-" : name;
			trackPoint.setLabel(trackName);
			trackPoint.setDescription(description);
			trackPoint.setAltitude(z);
			trackPoint.setShowLabel(true);
			trackPoint.setIconType(ExportWriter.iconIndex(styleUrl));
			// pointCount grows only when insertPoint returns a value above -1.
			if (TrackDatabase.getInstance().insertPoint(trackPoint) > -1) {
				pointCount += 1;
			}
			description = "";
		}
	}

	// Spécification du préfixe d'identification d'un lot de points (dossier)
	public void setPrefix(String textPrefix) {
		prefix = textPrefix;
	}

	public void setLineMode(boolean active) {
		lineMode = active;
	}

	/**
	 * Splits the block into whitespace-separated tuples with findTokenEnd. The first tuple creates
	 * the Track with the current color, width and name, and each later tuple is appended. Points
	 * get time, speed and accuracy 0.
	 */
	private void flushLineString() {
		Waypoint trackPoint = null;
		Track line = null;
		if (lineMode && coordinatesText != null) {
			String coordinatesString = coordinatesText;
			coordinatesText = null;
			coordinatesString = coordinatesString.trim();
			int tokenEnd = 0;
			int tokenStart = 0;
			double x = 0;
			double y = 0;
			double z = 0;
			int elevationCount = 0;
			String trimmedText = coordinatesString.trim();
			String[] coordinates;
			String trackName = name == null ? "-" : name;
			while ((tokenEnd = findTokenEnd(trimmedText, tokenStart)) != -1) {
				// An abort leaves at once, so the partial line is not saved and the style is not
				// restored.
				if (ExportWriter.aborted) {
					return;
				}
				trackPoint = null;
				String coordinateString = trimmedText.substring(tokenStart,
						tokenEnd + 1);
				coordinateString = coordinateString.trim();
				coordinates = coordinateString.split(",");
				x = parseCoordinateAt(coordinates, 0);
				y = parseCoordinateAt(coordinates, 1);
				z = parseCoordinateAt(coordinates, 2);
				trackPoint = new Waypoint();
				trackPoint.autoUpdate = false;
				trackPoint.setLatitude(y);
				trackPoint.setLongitude(x);
				trackPoint.setTime(0);
				trackPoint.setAltitude(z);
				if (z > 0) {
					elevationCount += 1;
				}
				trackPoint.setSpeedKmh((short) 0);
				trackPoint.setAccuracy(0);
				if (line == null) {
					line = new Track(trackPoint);
					line.setLineColor(lineColor);
					line.setLineWidth(lineWidth);
					line.setName(trackName);
				} else {
					line.appendPoint(trackPoint);
				}
				tokenStart = tokenEnd + 1;
			}
			// A line is saved only with two or more points. The style is restored in either case,
			// so it never carries over to another LineString.
			if (line != null) {
				if (line.getPointCount() >= 2) {
					line.saveToDatabase(trackName, false);
					lineCount += 1;
				}
			}
			// Réinitialisation de la couleur
			lineColor = 0xff0000FF;
			lineWidth = 5;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (ExportWriter.aborted) {
			return;
		}
		if (collecting) {
			String value = new String(ch, start, length);
			text.append(value);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (ExportWriter.aborted) {
			return;
		}
		// Only the first matching branch runs. After any element, the buffer is cleared and
		// collection stops.
		if (localName.equalsIgnoreCase("LineString")) {
			flushLineString();
		} else {
			if (localName.equalsIgnoreCase("Point")) {
				flushPoint();
			} else {
				if (localName.equalsIgnoreCase("coordinates")) {
					coordinatesText = text.toString();
				} else {
					if (localName.equalsIgnoreCase("name")) {
						// Nom du point
						name = prefix + text.toString();
					} else {
						if (localName.equalsIgnoreCase("description")) {
							description = prefix + text.toString();
						} else {
							if (inLineStyle
									&& localName.equalsIgnoreCase("color")) {
								// Couleur du trait
								try {
									String valueText = text.toString();
									// AA BB GG RR
									int aa = 0;
									int bb = 0;
									int gg = 0;
									int rr = 0;
									// KML gives aabbggrr, and the code rebuilds it as aarrggbb:
									// 80ff0000 gives aa 80, bb ff, gg 00, rr 00 and lineColor
									// 0x800000ff. Six digits get alpha ff. Any other length leaves
									// every part 0, giving lineColor 0, and bad hex falls back to
									// the default.
									if (valueText.length() == 8) {
										aa = java.lang.Integer.valueOf(
												valueText.substring(0, 2), 16);
										bb = java.lang.Integer.valueOf(
												valueText.substring(2, 4), 16);
										gg = java.lang.Integer.valueOf(
												valueText.substring(4, 6), 16);
										rr = java.lang.Integer.valueOf(
												valueText.substring(6), 16);
									}
									// ou couleur normale sans alpha
									if (valueText.length() == 6) {
										aa = 0xFF;
										bb = java.lang.Integer.valueOf(
												valueText.substring(0, 2), 16);
										gg = java.lang.Integer.valueOf(
												valueText.substring(2, 4), 16);
										rr = java.lang.Integer.valueOf(
												valueText.substring(4), 16);
									}

									lineColor = aa << 24 | rr << 16 | gg << 8
											| bb;
								} catch (Exception e) {
									lineColor = 0xff0000FF;
								}
							} else {
								if (inLineStyle
										&& localName.equalsIgnoreCase("width")) {
									// Epaisseur de trait
									try {
										// A non-integer width such as 2.5 falls back to 5.
										lineWidth = java.lang.Integer
												.valueOf(text.toString());
									} catch (Exception e) {
										lineWidth = 5;
									}
								} else {
									if (localName.equalsIgnoreCase("LineStyle")) {
										inLineStyle = false;
									} else {
										if (localName.equalsIgnoreCase("styleUrl")) {
											// Type de ccône stockée sous la
											// forme d'un identificateur
											// alphabétique
											styleUrl = text.toString();
										} else {
											if (localName
													.equalsIgnoreCase("MultiTrack")) {
												nestingState = 0;
											} else {
												if (localName
														.equalsIgnoreCase("Track")) {
													// A Track is saved only if it opened inside a
													// MultiTrack. Anywhere else nestingState stays 0, so
													// the Track and its when, coord and value are
													// ignored.
													if (nestingState == 2) {
														nestingState = 1;
														flushTrack();
													}
												} else {
													if (localName
															.equalsIgnoreCase("when")) {
														// when, coord and value go into separate TrackData
														// lists, which getPoints later pairs by index.
														if (nestingState == 2) {
															track.addTime(text
																	.toString());
														}
													} else {
														if (localName
																.equalsIgnoreCase("coord")) {
															if (nestingState == 2) {
																track.addPosition(text
																		.toString());
															}
														} else {
															if (localName
																	.equalsIgnoreCase("value")) {
																if (nestingState == 2) {
																	track.addExtra(text
																			.toString());
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		text.setLength(0);
		collecting = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			org.xml.sax.Attributes attributes) {
		if (ExportWriter.aborted) {
			return;
		}
		// Collection is turned on only for elements whose text endElement uses. color and width
		// count only inside LineStyle.
		if (localName.equalsIgnoreCase("coordinates")) {
			collecting = true;
		} else {
			if (localName.equalsIgnoreCase("name")) {
				collecting = true;
			} else {
				if (localName.equalsIgnoreCase("description")) {
					collecting = true;
				} else {
					if (localName.equalsIgnoreCase("LineStyle")) {
						inLineStyle = true;
					} else {
						if (inLineStyle && localName.equalsIgnoreCase("color")) {
							collecting = true;
						} else {
							if (inLineStyle
									&& localName.equalsIgnoreCase("width")) {
								collecting = true;
							} else {
								if (localName.equalsIgnoreCase("styleUrl")) {
									// Type de ccône stockée sous l
									// identificateur alphabétique
									collecting = true;

								} else {
									// A MultiTrack opening sets 1, and a Track opening at 1
									// creates the TrackData and sets 2. The Track's end returns
									// the state to 1, and the MultiTrack's end resets it to 0.
									if (localName.equalsIgnoreCase("MultiTrack")) {
										nestingState = 1;
									} else {
										if (localName.equalsIgnoreCase("Track")) {
											if (nestingState == 1) {
												track = new TrackData();
												nestingState = 2;
											}
										} else {
											if (localName
													.equalsIgnoreCase("when")) {
												if (nestingState == 2) {
													collecting = true;
												}
											} else {
												if (localName
														.equalsIgnoreCase("coord")) {
													if (nestingState == 2) {
														collecting = true;
													}
												} else {
													if (localName
															.equalsIgnoreCase("value")) {
														if (nestingState == 2) {
															collecting = true;
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
