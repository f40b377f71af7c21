/*
 * Holds the latest device status parsed from a hex text stream: three flag bytes, a maximum
 * pressure, four pressures and four memory values. streamExplainDA0 reads them as twelve
 * two-character hex fields with the static hex helpers, and changeToPressPercent scales a reading
 * against maxPress.
 */
package my.brinenix;

public class PumbData {
  public String  stream="";
  public boolean Status=true;
  public String  pressL="00";
  public String  pressR="00";
  public String  memoryL=ConstData.PRESS_SHOW_DEF;  
  public String  memoryR=ConstData.PRESS_SHOW_DEF;
  public int     intPressL=0;
  public int     intPressR=0; 
  public int     maxPress=0; 
  public byte    masterFlag0=0;
  public byte    masterFlag1=0;
  public byte    masterFlag2=0; 
  public int	   pressA=0;
  public int     pressB=0;
  public int	   pressC=0;
  public int	   pressD=0;
  public int     memoryA=0;
  public int     memoryB=0;
  public int	   memoryC=0;
  public int	   memoryD=0;
  
  public static boolean isOneCharRight(byte a)
  {
  	//0-9 0x30-0x39  a-f 0x61-0x66   A-F 0x41-0x46
  	if( (a>=0x30 && a<=0x39) || ( a>=0x61 && a<=0x66 ) || (a>=0x41 && a<=0x46) )
  		return true;
  	else
  		return false;
  }
  
  /**
   * Returns the digit value for 0-9, a-f and A-F and the byte unchanged otherwise. The checks
   * cannot chain, because a converted value of 0 to 15 lies below every later range.
   */
  public static int oneCharToHex(byte rbyte)
	 {
		int  m=rbyte;
		
		if(m>=0x30 && m<=0x39)
			m=m-0x30;  //0 ~ 9
		if(m>=0x61 && m<=0x66)
			m=m-0x61+10; //a ~ f
		if(m>=0x41 && m<=0x46)
			m=m-0x41+10; //A ~ F
	return m;
	 }
  
  /**
   * Precondition: maxPress must be non-zero, or the integer division throws. Example: press 37
   * with maxPress 80 gives 3700/80 = 46, rounded down to 45.
   */
  public int	   changeToPressPercent(int press)
  {
  	int m;
  	m=(press*100)/maxPress;
  	return (m-m%5);
  }
  
  public static int twoCharToByteHex(byte a,byte b)
    {
    	// Example: the bytes '1' and 'A' give 1*16 + 10 = 26, and any invalid digit gives -1.
    	if(isOneCharRight(a) && isOneCharRight(b))
    		return  (oneCharToHex(a)*16 + oneCharToHex(b));
    	else
    		return -1;
    }
  
  /**
   * Needs at least 24 bytes, or the indexing throws; a field with a bad digit keeps its previous
   * value. Flags are narrowed to byte, so FF becomes -1.
   */
  synchronized public void streamExplainDA0(String mstream)
  {
	  byte[] srtbyte=mstream.getBytes();
	  int m=0;
	  
	  m=twoCharToByteHex(srtbyte[0],srtbyte[1]);
	  if(m!=-1)
		  masterFlag0=(byte) m;
	  m=twoCharToByteHex(srtbyte[2],srtbyte[3]);
	  if(m!=-1)
	  	masterFlag1=(byte) m;
	  
	  
	  m=twoCharToByteHex(srtbyte[4],srtbyte[5]);
	  if(m!=-1)
	  	masterFlag2=(byte) m;  
	  
	  
	  m=twoCharToByteHex(srtbyte[6],srtbyte[7]);
	  if(m!=-1)
	  	maxPress= m; 
	  
	  m=twoCharToByteHex(srtbyte[8],srtbyte[9]);
	  if(m!=-1)
	  	pressA= m; 
	  
	  m=twoCharToByteHex(srtbyte[10],srtbyte[11]);
	  if(m!=-1)
	  	pressB= m;
	  
	  m=twoCharToByteHex(srtbyte[12],srtbyte[13]);
	  if(m!=-1)
	  	pressC= m;  
	  
	  m=twoCharToByteHex(srtbyte[14],srtbyte[15]);
	  if(m!=-1)
	  	pressD= m; 
	 
	  m=twoCharToByteHex(srtbyte[16],srtbyte[17]);
	  if(m!=-1)
	  	memoryA= m; 
	  
	  m=twoCharToByteHex(srtbyte[18],srtbyte[19]);
	  if(m!=-1)
	  	memoryB= m;
	  
	  m=twoCharToByteHex(srtbyte[20],srtbyte[21]);
	  if(m!=-1)
	  	memoryC= m;
	  
	  m=twoCharToByteHex(srtbyte[22],srtbyte[23]);
	  if(m!=-1)
	  	memoryD= m;
	  
  }
  
}
