/*
 * Turns an XML string into WeatherEntry objects with an XmlPullParser. Events are walked one by
 * one, and each start tag named obs or fc becomes one entry. obs tags fill the observation fields
 * and fc tags fill date, max, min and symbol. Every entry receives the same timestamp taken once
 * at the start. The returned list keeps document order, mixing both kinds. A missing attribute
 * arrives as null and becomes the "-" placeholder through the setters.
 */
package hd.dt.weather.data;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class WeatherParser {
    private WeatherEntry currentEntry = null;
    /**
     * The returned list is this field itself, and entries are appended to it on each parse call.
     */
    private List entries = new ArrayList();

    public final List parse(String src) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getAttributeValue(null, …) matches only attributes
            // without a namespace.
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(src));

            // Taken once, so every entry from this parse shares one timestamp.
            long now = System.currentTimeMillis();

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Load Observations
                currentEntry = new WeatherEntry();

                // Both checks look at the same current event. A tag named obs matches only the
                // first block, and fc only the second.
                if (parser.getEventType() == XmlPullParser.START_TAG) {

                    if (parser.getName().equals("obs")) {

                        currentEntry.setTimestamp(now);
                        currentEntry.setStation(parser.getAttributeValue(null, "station"));
                        currentEntry.setDistance(parser.getAttributeValue(null, "dist"));
                        currentEntry.setDate(parser.getAttributeValue(null, "dt"));
                        currentEntry.setTemperature(parser.getAttributeValue(null, "t"));
                        currentEntry.setFeelsLike(parser.getAttributeValue(null, "tf"));
                        currentEntry.setSymbol(parser.getAttributeValue(null, "s"));
                        // Wind direction is the one attribute whose absence becomes "" instead of
                        // "-".
                        currentEntry.setWindDirection(parser.getAttributeValue(null, "wn"));
                        currentEntry.setWindSpeed(parser.getAttributeValue(null, "ws"));
                        currentEntry.setPressure(parser.getAttributeValue(null, "p"));
                        currentEntry.setHumidity(parser.getAttributeValue(null, "rh"));
                        currentEntry.setVisibility(parser.getAttributeValue(null, "v"));

                        if (currentEntry != null) {
                            entries.add(currentEntry);
                        }
                    }
                }

                // Load Forecasts
                currentEntry = new WeatherEntry();

                if (parser.getEventType() == XmlPullParser.START_TAG) {

                    // Forecast entries get no station, distance, temperature or wind values, so
                    // those keep the "-" placeholder.
                    if (parser.getName().equals("fc")) {

                        currentEntry.setTimestamp(now);
                        currentEntry.setDate(parser.getAttributeValue(null, "dt"));
                        currentEntry.setMaxTemp(parser.getAttributeValue(null, "tx"));
                        currentEntry.setMinTemp(parser.getAttributeValue(null, "tn"));
                        currentEntry.setSymbol(parser.getAttributeValue(null, "s"));

                        if (currentEntry != null) {
                            entries.add(currentEntry);
                        }
                    }
                }

                // next() advances one event. The loop ends when END_DOCUMENT is reached.
                parser.next();
                eventType = parser.getEventType();
            }

        } catch (XmlPullParserException e) {
            // A malformed document stops parsing, and the entries collected up to that point are
            // still returned.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return entries;
    }
}
