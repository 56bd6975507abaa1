/*
 * Builds the list of card templates from the cards XML plist resource and serves them by index.
 * The constructor reads the default title, message and closing strings, then parses the plist.
 * Each top-level entry becomes a Card with its photo rectangle, angle and three CardMessage
 * blocks. The list is then sorted by card ID, so index order does not depend on map iteration
 * order. Callers read cards with getCard and getCount and may empty the list with clear.
 */
package com.dalmevik.android.buildacard.fathersday;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CardManager {
	private ArrayList<Card> listCards;
	private XmlPListConfiguration pListParser = null;
	private String defTitle;
	private String defMessage;
	private String defClosing;
	
	/**
	 * The defaults must be read before parseCardPlist, since entries without text fall back to
	 * them.
	 */
	public CardManager(Resources res) {
		defTitle = res.getString(R.string.card_default_title);
		defMessage = res.getString(R.string.card_default_message);
		defClosing = res.getString(R.string.card_default_closing);
		listCards = new ArrayList<Card>();
		parseCardPlist(res);
	}
	
	public Card getCard(int index) {
		return listCards.get(index);
	}
	
	
	public int getCount() {
		return listCards.size();
	}
	
	private void parseCardPlist(Resources res) {
		pListParser = new XmlPListConfiguration(res, R.xml.cards);
		// Each map key names a card, and its value is that card's nested settings map.
		Iterator<Map.Entry<String, Object>> i = pListParser.mPlistHashMap.entrySet().iterator();
		Map.Entry<String, Object> cardentry;
		Card card;
		while(i.hasNext()) {
			cardentry = i.next();
			if (null != cardentry) {
				card = this.hashEntryToCard(cardentry);
				listCards.add(card);
			}
		}
		
		if (this.listCards.size() > 0) {
			// Sorts ascending by ID, so entries read as Card-03, Card-01 and Card-02 end up with
			// IDs 1, 2 and 3 at indexes 0, 1 and 2.
			Collections.sort(this.listCards, new Comparator<Card>() {
				@Override
				public int compare(Card object1, Card object2) {
					return object1.ID > object2.ID ? 1 : (object1.ID < object2.ID ? -1 : 0);
				}});
			
		}
		
	}
	
	/**
	 * Turns one plist entry into a Card. The key picks the image and thumbnail drawables and the
	 * ID, and the value map supplies the geometry and the three text blocks. Returns null when the
	 * entry or its value map is null.
	 */
	private Card hashEntryToCard(Map.Entry entry) {
		Card retCard = null;
		
		if (null != entry) {
			String key = (String)entry.getKey();
			int nImageID = 0;
			int nThumbnailID = 0;
			int nID = 0;
			// Keys are matched ignoring case, so card-05 also maps to ID 5; a key outside Card-01
			// to Card-20 leaves both drawable IDs and the card ID at 0.
			if (0 ==  key.compareToIgnoreCase("Card-01")) {
				nImageID = R.drawable.card01;
				nThumbnailID = R.drawable.th_card01;  
				nID = 1;
			}
			else if (0 ==  key.compareToIgnoreCase("Card-02")) {
				nImageID = R.drawable.card02;
				nThumbnailID = R.drawable.th_card02;
				nID = 2;
			}
			else if (0 ==  key.compareToIgnoreCase("Card-03")) {
				nImageID = R.drawable.card03;
				nThumbnailID = R.drawable.th_card03;
				nID = 3;
			}
			else if (0 ==  key.compareToIgnoreCase("Card-04")) {
				nImageID = R.drawable.card04;
				nThumbnailID = R.drawable.th_card04;
				nID = 4;
			}
			else if (0 ==  key.compareToIgnoreCase("Card-05")) {
				nImageID = R.drawable.card05;
				nThumbnailID = R.drawable.th_card05;
				nID = 5;
			}
			else if (0 ==  key.compareToIgnoreCase("Card-06")) {
				nImageID = R.drawable.card06;
				nThumbnailID = R.drawable.th_card06;
				nID = 6;
			}
			else if (0 ==  key.compareToIgnoreCase("Card-07")) {
				nImageID = R.drawable.card07;
				nThumbnailID = R.drawable.th_card07;
				nID = 7;
			}
			else if (0 ==  key.compareToIgnoreCase("Card-08")) {
				nImageID = R.drawable.card08;
				nThumbnailID = R.drawable.th_card08;
				nID = 8;
			}
			else if (0 ==  key.compareToIgnoreCase("Card-09")) {
				nImageID = R.drawable.card09;
				nThumbnailID = R.drawable.th_card09;
				nID = 9;
			}
			else if (0 ==  key.compareToIgnoreCase("Card-10")) {
				nImageID = R.drawable.card10;
				nThumbnailID = R.drawable.th_card10;
				nID = 10;
			}
			else if (0 ==  key.compareToIgnoreCase("Card-11")) {
				nImageID = R.drawable.card11;
				nThumbnailID = R.drawable.th_card11;
				nID = 11;
			}
			else if (0 ==  key.compareToIgnoreCase("Card-12")) {
				nImageID = R.drawable.card12;
				nThumbnailID = R.drawable.th_card12;
				nID = 12;
			}
			else if (0 ==  key.compareToIgnoreCase("Card-13")) {
				nImageID = R.drawable.card13;
				nThumbnailID = R.drawable.th_card13;
				nID = 13;
			}
			else if (0 ==  key.compareToIgnoreCase("Card-14")) {
				nImageID = R.drawable.card14;
				nThumbnailID = R.drawable.th_card14;
				nID = 14;
			}
			else if (0 ==  key.compareToIgnoreCase("Card-15")) {
				nImageID = R.drawable.card15;
				nThumbnailID = R.drawable.th_card15;
				nID = 15;
			}
			else if (0 ==  key.compareToIgnoreCase("Card-16")) {
				nImageID = R.drawable.card16;
				nThumbnailID = R.drawable.th_card16;
				nID = 16;
			}
			else if (0 ==  key.compareToIgnoreCase("Card-17")) {
				nImageID = R.drawable.card17;
				nThumbnailID = R.drawable.th_card17;
				nID = 17;
			}
			else if (0 ==  key.compareToIgnoreCase("Card-18")) {
				nImageID = R.drawable.card18;
				nThumbnailID = R.drawable.th_card18;
				nID = 18;
			}
			else if (0 ==  key.compareToIgnoreCase("Card-19")) {
				nImageID = R.drawable.card19;
				nThumbnailID = R.drawable.th_card19;
				nID = 19;
			}
			else if (0 ==  key.compareToIgnoreCase("Card-20")) {
				nImageID = R.drawable.card20;
				nThumbnailID = R.drawable.th_card20;
				nID = 20;
			}
			
			HashMap<String, Object> cardInfo = (HashMap<String, Object>) entry.getValue();
			
			if (null != cardInfo) {
				// x, y, width and height must all be present and parse as integers, or toString or
				// parseInt throws.
				Integer x = Integer.parseInt(cardInfo.get("x").toString());
				Integer y = Integer.parseInt(cardInfo.get("y").toString());
				Integer width = Integer.parseInt(cardInfo.get("width").toString());
				Integer height = Integer.parseInt(cardInfo.get("height").toString());
				// Converts origin plus size to edges: x=10, y=20, width=100 and height=50 give
				// Rect(10, 20, 110, 70).
				Rect rect = new Rect(x, y, x + width, y + height);
				Float angle = Float.parseFloat(cardInfo.get("angle").toString());
				
				
				HashMap<String, Object> objtitle = (HashMap<String, Object>)cardInfo.get("title");
				String strTitle;
				// The title map itself must exist; only its text is optional, falling back to the
				// default title.
				if (objtitle.get("text") != null) {
					strTitle = objtitle.get("text").toString();
				}
				else {
					strTitle = this.defTitle;
				}
				// Turns the literal four-character sequence backslash r backslash n found in the
				// plist text into a real newline.
				strTitle = strTitle.replace("\\r\\n", "\n");
				CardMessage title = this.hashEntryToCardMessage(objtitle, strTitle);
				
				HashMap<String, Object> objmessage = (HashMap<String, Object>)cardInfo.get("message");
				String strMessage;
				if (objmessage.get("text") != null) {
					strMessage = objmessage.get("text").toString();
				}
				else {
					strMessage = this.defMessage;
				}
				strMessage = strMessage.replace("\\r\\n", "\n");
				CardMessage message = this.hashEntryToCardMessage(objmessage, strMessage);
				
				HashMap<String, Object> objclosing = (HashMap<String, Object>)cardInfo.get("closing");
				String strClosing;
				if (objclosing.get("text") != null) {
					strClosing = objclosing.get("text").toString();
				}
				else {
					strClosing = this.defClosing;
				}
				strClosing = strClosing.replace("\\r\\n", "\n"); 
				CardMessage closing = this.hashEntryToCardMessage(objclosing, strClosing);
				
				// The constructor gets only the value-map data; the ID and the three message
				// blocks are assigned after construction.
				retCard = new Card(nImageID, nThumbnailID, rect, angle);
				retCard.ID = nID;
				retCard.topCardMessage = title;
				retCard.middleCardMessage = message;
				retCard.bottomCardMessage = closing;
				
			}
			
		}
		
		return retCard;
	}
	
	/**
	 * Reads one text block's box, font name, size and RGB color from its map, and returns null
	 * when the map is null.
	 */
	private CardMessage hashEntryToCardMessage(HashMap<String, Object> message, String messageString) {
		CardMessage cardmessage = null;
		
		if (null != message) {
			Integer x = Integer.parseInt(message.get("x").toString());
			Integer y = Integer.parseInt(message.get("y").toString());
			Integer width = Integer.parseInt(message.get("width").toString());
			Integer height = Integer.parseInt(message.get("height").toString());
			String font = message.get("font").toString();
			Float size = Float.parseFloat(message.get("size").toString());
			int red = Integer.valueOf(message.get("red").toString());
			int green = Integer.valueOf(message.get("green").toString());
			int blue = Integer.valueOf(message.get("blue").toString());
			
			Rect rect = new Rect(x, y, x + width, y + height);
			// Color.rgb gives an opaque color from its components; for example, red 255, green 128
			// and blue 0 give 0xFFFF8000.
			int color = Color.rgb(red, green, blue);
			
			// Rotation is always passed as 0 here, so the plist has no say over a block's degrees.
			cardmessage = new CardMessage(rect, 0, size, color, font, messageString);
		}
		
		return cardmessage;
	}
	
	/**
	 * Empties the card list, so getCount returns 0; nothing in this class refills it.
	 */
	public void clear() {
		this.listCards.clear();
	}
}
