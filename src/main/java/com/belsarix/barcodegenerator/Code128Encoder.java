package com.belsarix.barcodegenerator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

/** A subclass implementing the encoder for Code128. */

public class Code128Encoder extends BarcodeEncoder {

/** An entry in the list of character encodings. */
	static class SymbolPattern {
		public int index=0;
		public int widthPattern=0;
		public String codeAChar="";
		public String codeBChar="";
		public String codeCChar="";

		public SymbolPattern(int index,int width,String a,String b,String c) {
			widthPattern=width;
			this.index=index;
			codeAChar=a;
			codeBChar=b;
			codeCChar=c;
		}
	}

/** This is the table of character encodings for Code128.
 * Values 99, 100 and 101 switch to code sets C, B and A;
 * 103, 104 and 105 start code sets A, B and C; 106 is the stop code.
 */
	private SymbolPattern[] patterns={
			new SymbolPattern(0,212222," "," ","00"),
			new SymbolPattern(1,222122,"!","!","01"),
			new SymbolPattern(2,222221,"\"","\"","02"),
			new SymbolPattern(3,121223,"#","#","03"),
			new SymbolPattern(4,121322,"$","$","04"),
			new SymbolPattern(5,131222,"%","%","05"),
			new SymbolPattern(6,122213,"&","&","06"),
			new SymbolPattern(7,122312,"'","'","07"),
			new SymbolPattern(8,132212,"(","(","08"),
			new SymbolPattern(9,221213,")",")","09"),
			new SymbolPattern(10,221312,"*","*","10"),
			new SymbolPattern(11,231212,"+","+","11"),
			new SymbolPattern(12,112232,",",",","12"),
			new SymbolPattern(13,122132,"-","-","13"),
			new SymbolPattern(14,122231,".",".","14"),
			new SymbolPattern(15,113222,"/","/","15"),
			new SymbolPattern(16,123122,"0","0","16"),
			new SymbolPattern(17,123221,"1","1","17"),
			new SymbolPattern(18,223211,"2","2","18"),
			new SymbolPattern(19,221132,"3","3","19"),
			new SymbolPattern(20,221231,"4","4","20"),
			new SymbolPattern(21,213212,"5","5","21"),
			new SymbolPattern(22,223112,"6","6","22"),
			new SymbolPattern(23,312131,"7","7","23"),
			new SymbolPattern(24,311222,"8","8","24"),
			new SymbolPattern(25,321122,"9","9","25"),
			new SymbolPattern(26,321221,":",":","26"),
			new SymbolPattern(27,312212,";",";","27"),
			new SymbolPattern(28,322112,"<","<","28"),
			new SymbolPattern(29,322211,"=","=","29"),
			new SymbolPattern(30,212123,">",">","30"),
			new SymbolPattern(31,212321,"?","?","31"),
			new SymbolPattern(32,232121,"@","@","32"),
			new SymbolPattern(33,111323,"A","A","33"),
			new SymbolPattern(34,131123,"B","B","34"),
			new SymbolPattern(35,131321,"C","C","35"),
			new SymbolPattern(36,112313,"D","D","36"),
			new SymbolPattern(37,132113,"E","E","37"),
			new SymbolPattern(38,132311,"F","F","38"),
			new SymbolPattern(39,211313,"G","G","39"),
			new SymbolPattern(40,231113,"H","H","40"),
			new SymbolPattern(41,231311,"I","I","41"),
			new SymbolPattern(42,112133,"J","J","42"),
			new SymbolPattern(43,112331,"K","K","43"),
			new SymbolPattern(44,132131,"L","L","44"),
			new SymbolPattern(45,113123,"M","M","45"),
			new SymbolPattern(46,113321,"N","N","46"),
			new SymbolPattern(47,133121,"O","O","47"),
			new SymbolPattern(48,313121,"P","P","48"),
			new SymbolPattern(49,211331,"Q","Q","49"),
			new SymbolPattern(50,231131,"R","R","50"),
			new SymbolPattern(51,213113,"S","S","51"),
			new SymbolPattern(52,213311,"T","T","52"),
			new SymbolPattern(53,213131,"U","U","53"),
			new SymbolPattern(54,311123,"V","V","54"),
			new SymbolPattern(55,311321,"W","W","55"),
			new SymbolPattern(56,331121,"X","X","56"),
			new SymbolPattern(57,312113,"Y","Y","57"),
			new SymbolPattern(58,312311,"Z","Z","58"),
			new SymbolPattern(59,332111,"[","[","59"),
			new SymbolPattern(60,314111,"\\","\\","60"),
			new SymbolPattern(61,221411,"]","]","61"),
			new SymbolPattern(62,431111,"^","^","62"),
			new SymbolPattern(63,111224,"_","_","63"),
			new SymbolPattern(64,111422,"","`","64"),
			new SymbolPattern(65,121124,"","a","65"),
			new SymbolPattern(66,121421,"","b","66"),
			new SymbolPattern(67,141122,"","c","67"),
			new SymbolPattern(68,141221,"","d","68"),
			new SymbolPattern(69,112214,"","e","69"),
			new SymbolPattern(70,112412,"","f","70"),
			new SymbolPattern(71,122114,"","g","71"),
			new SymbolPattern(72,122411,"","h","72"),
			new SymbolPattern(73,142112,"\t","i","73"),
			new SymbolPattern(74,142211,"\n","j","74"),
			new SymbolPattern(75,241211,"","k","75"),
			new SymbolPattern(76,221114,"","l","76"),
			new SymbolPattern(77,413111,"","m","77"),
			new SymbolPattern(78,241112,"","n","78"),
			new SymbolPattern(79,134111,"","o","79"),
			new SymbolPattern(80,111242,"","p","80"),
			new SymbolPattern(81,121142,"","q","81"),
			new SymbolPattern(82,121241,"","r","82"),
			new SymbolPattern(83,114212,"","s","83"),
			new SymbolPattern(84,124112,"","t","84"),
			new SymbolPattern(85,124211,"","u","85"),
			new SymbolPattern(86,411212,"","v","86"),
			new SymbolPattern(87,421112,"","w","87"),
			new SymbolPattern(88,421211,"","x","88"),
			new SymbolPattern(89,212141,"","y","89"),
			new SymbolPattern(90,214121,"","z","90"),
			new SymbolPattern(91,412121,"","{","91"),
			new SymbolPattern(92,111143,"","|","92"),
			new SymbolPattern(93,111341,"","}","93"),
			new SymbolPattern(94,131141,"","~","94"),
			new SymbolPattern(95,114113,"","","95"),
			new SymbolPattern(96,114311,"","","96"),
			new SymbolPattern(97,411113,"","","97"),
			new SymbolPattern(98,411311,"","","98"),
			new SymbolPattern(99,113141,"","","99"),
			new SymbolPattern(100,114131,"","",""),
			new SymbolPattern(101,311141,"","",""),
			new SymbolPattern(102,411131,"","",""),
			new SymbolPattern(103,211412,"","",""),
			new SymbolPattern(104,211214,"","",""),
			new SymbolPattern(105,211232,"","",""),
			new SymbolPattern(106,233111,"","","") };

/** This is the text itself as encoded values. */
	private EncodedSymbol[] symbols=new EncodedSymbol[100];
	private int symbolCount=0;
	/**
	 * Replaced in setBounds() by 2 plus 11 per symbol.
	 */
	private int moduleCount=33;
	private int quietZoneModules=9;

	private TextPaint paint=new TextPaint(0);
	protected Rect bounds=new Rect();
	protected RectF barBounds=new RectF();
	protected Rect textBounds=new Rect();

	private float moduleWidth=1;
	private float barHeight=1;
	private float scale=1;
	private float textSize=1;
	private float margin=0;
	private float quietZoneOffset=0F;

/** Current text that is displayed, appended to each other. */
	protected String encodedData="";

/** Create a new Code128 encoder. */
	Code128Encoder() {
		super();
		// All entries are created once and reused through set(), so encoding allocates no symbols.
		for(int i=0,length=symbols.length;i<length;++i) symbols[i]=new EncodedSymbol();
		paint.setColor(0xff000000);
		paint.setStyle(Paint.Style.FILL);
	}

/** Find the index into the array of symbol patterns whose Code C text is the pair of characters.
 * Returns -1 if a match was not found.
 */
	private int findPairIndex(char char1,char char2) {
		String pair=Character.toString(char1)+Character.toString(char2);
		for(int i=0,length=patterns.length;i<length;++i) {
			// Code C texts run "00" to "99" at indexes 0 to 99, so the index equals the pair's
			// numeric value, e.g. "42" gives 42.
			if(pair.compareTo(patterns[i].codeCChar)==0) return i;
		}
		return -1;
	}

/** Return the index for the Code Set A, B or C start character. */
	private int getStartCode(int codeSet) {
		switch(codeSet) {
		case 0:
			return 103;
		case 1:
			return 104;
		case 2:
			return 105;
		}
		// Unknown code sets start in B.
		return 104;
	}

/** Return the Code Set that we should use to start encoding the text at position n.
 * This may change through successive calls to this method with different values of
 * n.
 * @param str The text to encode.
 * @param n Starting position in the text to determine the code set for.
 * @param last The code set last used.
      * If the previous Code Set was C, stay in C while at least two digits follow.
      * Otherwise go to C only if more than three digits follow; else use B.
 */
	private int chooseCodeSet(String str,int n,int last) {
		// Only B (1) or C (2) is ever chosen here; past the end the last set is kept, so no switch
		// follows the final character.
		int result=1,length=str.length();
		if(n>=length) return last;
		if(!isDigit(str.charAt(n))) {
			result=1;
		}
		else {
			int count=1;   // Count digits
			for(int i=n+1;i<length&&isDigit(str.charAt(i));++i) ++count;
			if(last==2) {
				if(count>=2)
					result=2;
				else
					result=1;
			}
			else {
				// From B, Code C needs four or more digits in a row.
				if(count>3) result=2;
			}
		}
		return result;
	}

/** Return the symbol text for an encoded character. */
	private String getSymbolText(EncodedSymbol symbol) {
		if(symbol==null) return null;
		int value=symbol.value;
		// Values outside the table yield null, which the caller skips.
		if(value<0||value>=patterns.length) return null;
		if(symbol.codeSet==0) return patterns[value].codeAChar;
		if(symbol.codeSet==1) return patterns[value].codeBChar;
		return patterns[value].codeCChar;
	}

/** Draw a single termination bar at vertical position top, whose left edge is at left. */
	private void drawTerminationBar(Canvas canvas,float left,float top) {
		float barWidth=2*moduleWidth;
		barBounds.left=left;
		barBounds.right=left+barWidth;
		barBounds.top=top;
		barBounds.bottom=top+barHeight;
		canvas.drawRect(barBounds,paint);
	}

/** Draw a symbol whose left edge is at left, and top is at top, on the canvas, using the paint object. */
	private void drawSymbol(Canvas canvas,float left,float top,EncodedSymbol symbol) { // Do the actual drawing of one symbol
		// Six width digits, bar and space alternating, each in modules and summing to 11. The
		// sixth, a trailing space, is never read because the caller steps 11 modules per symbol.
		int pattern=patterns[symbol.value].widthPattern;
		int width1=pattern/100000;
		pattern-=100000*width1;
		int width2=pattern/10000;
		pattern-=10000*width2;
		int width3=pattern/1000;
		pattern-=1000*width3;
		int width4=pattern/100;
		pattern-=100*width4;
		int width5=pattern/10;
		float barWidth=moduleWidth*width1;
		barBounds.left=left;
		barBounds.right=left+barWidth;
		barBounds.top=top;
		barBounds.bottom=top+barHeight;
		canvas.drawRect(barBounds,paint);
		left=left+barWidth+width2*moduleWidth;
		barWidth=width3*moduleWidth;
		barBounds.left=left;
		barBounds.right=left+barWidth;
		canvas.drawRect(barBounds,paint);
		left=left+barWidth+width4*moduleWidth;
		barWidth=width5*moduleWidth;
		barBounds.left=left;
		barBounds.right=left+barWidth;
		canvas.drawRect(barBounds,paint);
	}

/** Return true if the character is a digit, false if not. */
	private boolean isDigit(char digit) {
		if(digit<'0') return false;
		if(digit>'9') return false;
		return true;
	}

/** Find the symbol index for a character.  Return -1 if none was found. */
	private int findCodeBIndex(char code) {
		String str=Character.toString(code);
		for(int i=0,length=patterns.length;i<length;++i) {
			// Entries with empty B text never match a one-character string.
			if(str.compareTo(patterns[i].codeBChar)==0) return i;
		}
		return -1;
	}

/** Return the stop code. */
	private int getStopCode(int codeSet) {
		// The stop code is the same for every code set.
		return 106;
	}

/** Return the code that switches to the new code set.
 * This is only called when we really know it is time to switch, so no checking is done here.
 */
	private int getCodeSwitch(int newCodeSet) {
		switch(newCodeSet) {
		case 0:   // To code set A
			return 101;
		case 1:   // To code set B
			return 100;
		case 2:   // To code set C
			return 99;
		}
		// Any other value falls back to the switch to Code C.
		return getCodeSwitch(2);
	}

/** Return true if the character can be encoded: digits, or any character of code set B. */
	private boolean isEncodable(char code) {
		if(code>='0'&&code<='9') return true;  // Digits can always be encoded
		String str=Character.toString(code);
		for(int i=0,length=patterns.length;i<length; ++i) {
			if(str.compareTo(patterns[i].codeBChar)==0) return true;
		}
		return false;
	}

/** Return the encoded data.  This is the string of encoded values for the barcode. */
	@Override
	public String getEncodedData() {
		return encodedData;
	}

/** Draw the encoded barcode on the specified canvas. */
	@Override
	public void draw(Canvas canvas) {
		// Always clear it.
		paint.setColor(0xffffffff);
		// The whole bounds are filled white first, so earlier bars never show through.
		canvas.drawRect(bounds,paint);
		paint.setColor(0xff000000);
		float left=bounds.left;
		float top=bounds.top;
		float bottom=bounds.bottom;
		left=left+quietZoneOffset;
		for(int i=0;i<symbolCount;++i) {
			drawSymbol(canvas,left,top,symbols[i]);
			left+=11*moduleWidth;
		}
		// The stop symbol's 11 modules are followed by this 2-module bar, which is why moduleCount
		// adds 2.
		drawTerminationBar(canvas,left,top);
		String text=encodedData;
		paint.getTextBounds(text,0,text.length(),textBounds);
		// Text is centered with its baseline on the bottom edge, in the band left below the bars.
		canvas.drawText(text,bounds.left+(bounds.width()-textBounds.width())/2,
				bottom,paint);
	}

/** Set the rectangular bounds in which to draw the object. */
	@Override
	public void setBounds(Rect rect) {
		if(rect==null) return;
		bounds.set(rect);
		float width=bounds.width();
		float height=bounds.height();
		moduleCount=2+(11*symbolCount);  // The termination bar is 2 wide
		// Five symbols: 2+55 = 57 modules plus 18 for two quiet zones of nine is 75, so a
		// 300-pixel width gives 4 pixels per module.
		moduleWidth=width/(moduleCount+2*quietZoneModules);
		textSize=8*moduleWidth;
		float maxHeight=height/4;
		// Text is 8 modules tall but never more than a quarter of the height; the bars take the
		// rest.
		if(textSize>maxHeight) textSize=maxHeight;
		barHeight=height-textSize;
		paint.setTextSize(textSize);
		// Bars begin after nine modules of quiet zone; the moduleWidth division leaves the same
		// width free at the right.
		quietZoneOffset=quietZoneModules*moduleWidth;
		paint.setStrokeWidth(moduleWidth/2);
	}

/** Set the text that will be encoded for the barcode.  Always see {@link #getEncodedData} to determine the actual value encoded. */
	@Override
	public void setData(String str) {
		encodedData="";
		symbolCount=0;
		if(str==null) return;
		try {
			int codeSet=1;
			int length=str.length();
			if(length<=0) return;
			codeSet=chooseCodeSet(str,0,codeSet);
			int symbol=getStartCode(codeSet);
			symbols[symbolCount].set(symbol,codeSet);
			++symbolCount;
			for(int i=0;i<length;) {
				if(codeSet==2) {   // Code C
					// Code C is entered only with at least four digits ahead and kept only with at
					// least two, so charAt(i+1) is always in range here.
					int paired=findPairIndex(str.charAt(i),str.charAt(i+1));
					if(paired>=0) {
						symbols[symbolCount].set(paired,codeSet);
						++symbolCount;
					}
					i+=2;
				}
				else {
					// Characters with no Code B entry are skipped without a symbol.
					int codeb=findCodeBIndex(str.charAt(i));
					if(codeb>=0) {
						symbols[symbolCount].set(codeb,codeSet);
						++symbolCount;
					}
					++i;
				}
				// Code set change?
				int nextCodeSet=chooseCodeSet(str,i,codeSet);
				if(nextCodeSet!=codeSet) {
					symbol=getCodeSwitch(nextCodeSet);
					// The switch symbol is stored under the old code set; its text in that set is
					// empty, so it adds nothing to encodedData.
					symbols[symbolCount].set(symbol,codeSet);
					++symbolCount;
					codeSet=nextCodeSet;
				}
				// Each pass adds at most two symbols, so at most 31 precede the checksum and stop,
				// within the 100 preallocated entries. Input past this point is dropped;
				// getEncodedData() shows what was kept.
				if(symbolCount>=30) break;
			}
			// Checksum
			int checksum=computeChecksum();
			symbols[symbolCount].set(checksum,codeSet);
			++symbolCount;
			// Stop
			symbol=getStopCode(codeSet);
			symbols[symbolCount].set(symbol,codeSet);
			++symbolCount;
		}
		catch(Throwable t) {
			// Any failure leaves no symbols, so only the final bar is drawn and encodedData ends
			// up empty.
			symbolCount=0;
		}
		StringBuilder builder=new StringBuilder();
		// Skips the start code and the last two symbols, checksum and stop. After a failure
		// symbolCount is 0, end is -2 and encodedData stays empty.
		for(int i=1,end=symbolCount-2;i<end;++i) {
			String text=getSymbolText(symbols[i]);
			if(text!=null) builder.append(text);
		}
		encodedData=builder.toString();
		// Module width depends on symbolCount, so the bounds are applied again after every encode.
		setBounds(bounds);
	}


/** Return the length of the encoded text. */
	@Override
	public int getLength() {
		if(encodedData==null) return 0;
		return encodedData.length();
	}

/** Return true if that text can be encoded.  This depends on the barcode type. */
	@Override
	public boolean isValid(String text) {
		// Null is accepted like empty text.
		if(text==null) return true;
		int length=text.length();
		if(length<=0) return true;   // No text to encode?  That's valid.
		for(int i=0;i<length;++i) {
			if(!isEncodable(text.charAt(i))) return false;
		}
		return true;
	}

/** Return the width of the quiet zone on the left and right sides of the barcode. */
	@Override
	public int getQuietZoneWidth() {
		return 4;
	}

/** Return true if the barcode needs a checksum, false if not. */
	@Override
	public boolean needsChecksum() {
		return false;
	}

/** Compute the checksum for the encoded data. */
	protected int computeChecksum() {
		// No symbols gives checksum 0.
		if(symbolCount<=0) return 0;
		int charValue=symbols[0].value;
		// Weighted sum: the start value plus each symbol times its position, switch codes
		// included. Start B (104) then "A" (33) gives 137, and 137 % 103 = 34.
		for(int i=1;i<symbolCount;++i) charValue+=i*symbols[i].value;
		charValue=charValue%103;
		return charValue;
	}

/** A class as an entry in the encoded symbol table. */
	static class EncodedSymbol {
		public int value=-1;
		public int codeSet=0;

		public EncodedSymbol() {
		}

		public void set(int n,int setType) {   // setType 0=A, 1=B, 2=C
			value=n;
			codeSet=setType;
		}
	}

	@Override
	public int getBarcodeType() {
		return BarcodeDrawer.TYPE_CODE128;
	}
}
