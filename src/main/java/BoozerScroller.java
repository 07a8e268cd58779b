/*
 * Scrolls a text file through a strip that lies below the visible area of an off-screen image,
 * then rebuilds the visible area row by row from that strip to stretch, double, wave, spiral or
 * mirror the text. init reads the applet parameters, runs convertor on the registration code,
 * loads the text with loadTxt and fills the scroll buffers with scrollerInit, in that order. start
 * spawns a thread whose run loop requests repaints at a capped rate. Each paint calls
 * horizontalScroller and then doBoozer, and the two share offImg, the lines array and the ring
 * buffers. Bracket commands inside the text switch effect, speed, water, blank runs and links
 * while it scrolls, and the mouse handlers use the link positions for status text and navigation.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The applet itself is its own Runnable, so the thread created in start runs this class's run
 * loop, and the AWT event methods share the fields with that loop.
 */
public class BoozerScroller extends Applet implements Runnable
{
  Thread tr;                               // Thread
  MediaTracker tracker;                    // Mediatracker
  Image backGr;                            // Hintergrund
  /**
   * Only convertor sets this to 1; loadTxt and init read it to choose the status text and whether
   * the notice is appended.
   */
  int regOK;                               // wird auf 1 gesetzt wenn der Applet
					   // Code richtig ist!
  int showFps=1;                           // Wenn ungleich 0, wird die aktuelle
                                           // Framerate angezeigt.
  int maxFps=50;                           // Obergrenze der Framerate
  /**
   * Computed in run as 1000 divided by the full frame time in milliseconds, including the sleep.
   */
  long fps;                                // Aktuelle FPS
  /**
   * Full duration of the last frame in milliseconds, shown by the FPS overlay in paint.
   */
  long dur;
  URL u;                                   // Hilfsweise URL
  String txt;                              // Scrolltext
  String stat;                             // Der String fuer showStatus()
  Color bgc;                               // Hintergrundfarbe
  Color ftc;                               // Fontcolor
  Color lkc;                               // Linkcolor
  Graphics offGfx;                         // Screenbuffer
  Image offImg;                            // Screenbuffer
  int bgImg;                               // Hintergrund 0 / 1 ?
  /**
   * For each visible row, the row of the text strip to copy, counted from SIZEY; a value of 0 is
   * the strip's top row, which holds only background.
   */
  int lines[];                             // Pointer
  int speed=3;                             // Scroll-Speed
  int SIZEX=400;                           // Breite
  int SIZEY=200;                           // hoehe
  int IFBACK=1;
  int TRWAIT=10;                           // msecs zwichen repaints
  /**
   * paint draws the scroller only when this is 1 and otherwise prints its value as an error code;
   * the shown code sets 1, 2, 3, 9 or 10.
   */
  int MODE;                                // nur bei 1 laeuft der Scroller, sonst Fehlercode
  Font txFnt;                              // Font

  String codeBase;                         // Basis fuer relative Links
  /**
   * -1 marks the pointer as outside the applet, which disables link hit testing in
   * horizontalScroller.
   */
  int mousex=-1,mousey=-1,pressed;         // Handling fuer Maus
  int going,checkURL;

  String goWhere="";                       // Welches Dokument soll geladen werden
  String linkTarget="_top";                // Zielfenster fuer Links

  URL uGo;                                 // Fuer URLs

  int fontMax,fontBase;                    // Schrifthoehe / Grundlinie
  long time_s,time_e,time_dur,timetemp;
  int ptTemp,ptTemp2;

  /**
   * The order of steps matters: convertor must set regOK before loadTxt reads it, the font must be
   * set before fontMax is measured, and scrollerInit needs both txFnt and fontMax.
   */
  public void init()
  {
   /*  Copyright Checker */
    if ((Integer.valueOf(getParameter("copyright by pieter beispiel")).intValue()==1)
       && (Integer.valueOf(getParameter("pieter@mail.example")).intValue()==1))
     MODE=1;

      /* Variablen laden: */
    SIZEX=size().width;
    SIZEY=size().height;

    // The 100 rows below SIZEY hold the text strip that horizontalScroller draws and doBoozer
    // copies upward. fontMax+2 must fit into those 100 rows.
    offImg=createImage(SIZEX,SIZEY+100);
    offGfx=offImg.getGraphics();
    // TRWAIT is the minimum sleep per frame in run, in milliseconds.
    TRWAIT=Integer.valueOf(getParameter("thread"));
    waterpart=(int)(SIZEY*(Double.valueOf(getParameter("waterpart"))/100));
    // Starting state of the water effect; a [W] command in the text can change it while scrolling.
    water=Integer.valueOf(getParameter("water"));
    speed=Integer.valueOf(getParameter("speed"));
    sinMax=Integer.valueOf(getParameter("sinMax"));
    effect=Integer.valueOf(getParameter("effect"));
    showFps=Integer.valueOf(getParameter("showFps"));
    maxFps=Integer.valueOf(getParameter("maxFps"));
    convertor();                         // Registriercode auswerten ...
    loadTxt();                           // Textdatei laden

    bgc=convertToColor(getParameter("backCol"));
    lkc=convertToColor(getParameter("linkColor"));
    ftc=convertToColor(getParameter("fontColor"));

    // Styles 0 to 3 give plain, bold, italic and bold italic; any other number falls back to
    // plain.
    switch(Integer.valueOf(getParameter("fontStyle")))
     {
      case 0:
     	    txFnt=new Font(getParameter("fontName"),Font.PLAIN,Integer.valueOf(getParameter("fontSize")).intValue());
	    break;
      case 1:
	    txFnt=new Font(getParameter("fontName"),Font.BOLD,Integer.valueOf(getParameter("fontSize")).intValue());
	    break;
      case 2:
	    txFnt=new Font(getParameter("fontName"),Font.ITALIC,Integer.valueOf(getParameter("fontSize")).intValue());
            break;
      case 3:
	    txFnt=new Font(getParameter("fontName"),Font.ITALIC|Font.BOLD,Integer.valueOf(getParameter("fontSize")).intValue());
            break;
       default:
	    txFnt=new Font(getParameter("fontName"),Font.PLAIN,Integer.valueOf(getParameter("fontSize")).intValue());
     }

    resize(SIZEX,SIZEY);                 // System auf richtige Groesse bringen

    offGfx.setFont(txFnt);

    // fontMax is the full glyph height, and doBoozer maps font rows 1 to fontMax onto screen rows.
    fontMax=offGfx.getFontMetrics().getMaxAscent()+offGfx.getFontMetrics().getMaxDecent();
    fontBase=offGfx.getFontMetrics().getMaxAscent();

    lines=new int[SIZEY];                // memory fuer linepointer reserveiern

    scrollerInit();

    codeBase=getCodeBase().toString();
    linkTarget=getParameter("linkTarget");

    if (regOK==1)
     stat=getParameter("statusText");
    else
     {
      stat="BooZer Scroller by Pieter Beispiel (pieter@mail.example)";
     }

    // Compares a fixed run of characters at index 19 of stat: a match sets MODE to 1, a mismatch
    // to 3, and a string of 34 characters or fewer to 9.
    if ((regOK==0)&&(MODE<1))           // Nur abfragen wenn code nicht ok ist ...
     {
      int z=19;
      String stk=stat;

      if (stk.length()>z+15)
       {
     if(stk.charAt(z)=='P' && stk.charAt(z+1)=='i' && stk.charAt(z+2)=='e' && stk.charAt(z+3)=='t'
     && stk.charAt(z+4)=='e'&& stk.charAt(z+5)=='r' && stk.charAt(z+7)=='B' && stk.charAt(z+8)=='e'
     && stk.charAt(z+9)=='i'&& stk.charAt(z+10)=='s'&& stk.charAt(z+11)=='p'&& stk.charAt(z+12)=='i'
     && stk.charAt(z+13)=='e'&& stk.charAt(z+14)=='l')
	{
         MODE=1;
    	}
         else
	{
    	  MODE=3;
   	}
       }
    	else
         {
           MODE=9;
         }
      }
    }                                   // Init ende

  /**
   * Returning true marks the event as handled; the flag is not cleared by mouseUp.
   */
  public boolean mouseDown(Event e, int x, int y)
   {
    pressed=1;
    return true;
   }

  /**
   * Opens goWhere in the frame named by the linkTarget parameter; a malformed URL is only reported
   * on the console.
   */
  public boolean mouseUp(Event e, int x, int y)
   {
    // goWhere is set by horizontalScroller each frame while the pointer is over a link.
    if (goWhere!="")
     {
      try
       {
        URL ux=new URL(goWhere);
        getAppletContext().showDocument(ux, linkTarget);
       }
       catch(MalformedURLException e1)
       {
        System.out.println("Malformed URL!");
       }
     }
    return true;
   }

  /**
   * Shows the link address while the pointer is over a link and the configured status text
   * otherwise.
   */
  public void showStat()
   {
    if (goWhere!="") showStatus(goWhere);
     else
       showStatus(stat);
   }

  /**
   * The stored coordinates are read by horizontalScroller on the next frame for link hit testing.
   */
  public boolean mouseEnter(Event e, int x, int y)
   {
    showStat();
    mousex=x; mousey=y;
    return true;
   }

  public boolean mouseMove(Event e, int x, int y)
   {
    showStat();
    mousex=x; mousey=y;
    return true;
   }

   /**
    * Resetting both coordinates to -1 stops hit testing and stops horizontalScroller from
    * rewriting the status line.
    */
   public boolean mouseExit(Event e, int x, int y)
   {
    showStatus("");
    mousex=-1; mousey=-1;
    return true;
   }

  /**
   * Expects a code of the form "stm", two two-digit length fields, then the encoded characters of
   * two strings; for example "stm" followed by 47 and 09 gives l1=3 and l2=5, so the whole code
   * must be 7+3+5=15 characters long. Each decoded string must appear in the document base for
   * regOK to become 1, and a file: page is accepted without any code.
   */
  public void convertor() // Hier gehts an die Registration
   {
    String tmp1,tmp2,tmp3,tmp4;
    String regCode=getParameter("regCode");

    if (regCode.length()>=11)   // HIER: das ist die Mindestlaenge, unter der das Programm im
                                // freien Modus laufen muss !!! (hier: >=11)
     {
      int s,r,l,l1,l2,r1,r2,f,cc;
      byte b[]=new byte[40];
      byte bb=0;

      String docBase=getDocumentBase().toString();
      String codeBase=getCodeBase().toString();

      int adds[]={0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

      cc=0;l1=l2=r1=r2=0;tmp3=tmp4="";

      if ((regCode.charAt(0)=='s')&&(regCode.charAt(1)=='t')&&(regCode.charAt(2)=='m'))   // Praefix "stm"
       {
        // Number of encoded characters after the 7-character header, which must equal l1+l2.
        l=regCode.length()-7;
        b[0]=(byte)regCode.charAt(3);
        b[1]=(byte)regCode.charAt(4);
        // The deprecated String(byte[],hibyte,offset,count) constructor turns each byte into a
        // char with a high byte of 0.
        tmp1=new String(b,0,0,2);
        l1=Integer.valueOf(tmp1).intValue()-44;
        b[0]=(byte)regCode.charAt(5);
        b[1]=(byte)regCode.charAt(6);
        tmp2=new String(b,0,0,2);
        l2=Integer.valueOf(tmp2).intValue()-4;

        // On a length mismatch r1 and r2 stay 0, so only the file: check further down can set
        // regOK.
        if (l==l1+l2)
         {
          for(r=0;r<l1;r++)                        // Ents_Registren Way1
           {
              // cc records the first table row that matched, so a byte already replaced by one row
              // is not tested against, and changed again by, the later rows.
              cc=0; bb=(byte)regCode.charAt(r+7);
		if ((bb==53)&&(cc==0)) {bb=46;cc=1;}
		if ((bb==56)&&(cc==0)) {bb=47;cc=1;}
		if ((bb==50)&&(cc==0)) {bb=45;cc=1;}
		if ((bb==57)&&(cc==0)) {bb=58;cc=1;}
		if ((bb==51)&&(cc==0)) {bb=48;cc=1;}
		if ((bb==45)&&(cc==0)) {bb=49;cc=1;}
		if ((bb==33)&&(cc==0)) {bb=50;cc=1;}
		if ((bb==48)&&(cc==0)) {bb=51;cc=1;}
		if ((bb==46)&&(cc==0)) {bb=52;cc=1;}
		if ((bb==63)&&(cc==0)) {bb=53;cc=1;}
		if ((bb==43)&&(cc==0)) {bb=54;cc=1;}
		if ((bb==42)&&(cc==0)) {bb=55;cc=1;}
		if ((bb==47)&&(cc==0)) {bb=56;cc=1;}
		if ((bb==49)&&(cc==0)) {bb=57;cc=1;}
		if ((bb==52)&&(cc==0)) {bb=126;cc=1;}

		// Bytes outside the table are shifted down by adds[r] and wrapped back by 26, using 65 as
		// the lower bound for uppercase letters and 97 for all other bytes.
		if (cc==0)
		 {
                  int low=0;
                  if ((bb>=65)&&(bb<=90)) low=1;
                  bb-=adds[r];
                  if (low==0)
                   {
                    if (bb<97) bb+=26;
                   } else
                     {
                      if (bb<65) bb+=26;
                     }
		 }
	      // Decoded bytes overwrite b from index 0, so b must hold at least l1 and l2 bytes; it
	      // has room for 40.
	      b[r]=bb;
           }
          tmp3=new String(b,0,0,l1);

          for(r=0;r<l2;r++)                        // Ents_Registren Way2
           {
              // The second string starts right after the first, at index 7+l1 of the code.
              cc=0; bb=(byte)regCode.charAt(r+l1+7);
		if ((bb==53)&&(cc==0)) {bb=46;cc=1;}
		if ((bb==56)&&(cc==0)) {bb=47;cc=1;}
		if ((bb==50)&&(cc==0)) {bb=45;cc=1;}
		if ((bb==57)&&(cc==0)) {bb=58;cc=1;}
		if ((bb==51)&&(cc==0)) {bb=48;cc=1;}
		if ((bb==45)&&(cc==0)) {bb=49;cc=1;}
		if ((bb==33)&&(cc==0)) {bb=50;cc=1;}
		if ((bb==48)&&(cc==0)) {bb=51;cc=1;}
		if ((bb==46)&&(cc==0)) {bb=52;cc=1;}
		if ((bb==63)&&(cc==0)) {bb=53;cc=1;}
		if ((bb==43)&&(cc==0)) {bb=54;cc=1;}
		if ((bb==42)&&(cc==0)) {bb=55;cc=1;}
		if ((bb==47)&&(cc==0)) {bb=56;cc=1;}
		if ((bb==49)&&(cc==0)) {bb=57;cc=1;}
		if ((bb==52)&&(cc==0)) {bb=126;cc=1;}
		if (cc==0)
		 {
                  int low=0;
                  if ((bb>=65)&&(bb<=90)) low=1;
                  bb-=adds[r];
                  if (low==0)
                   {
                    if (bb<97) bb+=26;
                   } else
                     {
                      if (bb<65) bb+=26;
                     }
		 }
	      b[r]=bb;
           }
          tmp4=new String(b,0,0,l2);

          // A part that is not empty starts at 1 and rises to 2 below only if its text occurs in
          // the document base.
          if (l1!=0) r1=1; if (l2!=0) r2=1;         // Abfrage auf zul. Doms

	  f=0; if (l1!=0) {
            // Slides the decoded text over every start position of docBase and sets f when every
            // character matches at one of them; if docBase is shorter than the text, the loop body
            // never runs.
            for(r=0;r<docBase.length()-l1+1;r++)
           {
            int cnt=0;
            for(s=0;s<l1;s++)
             {
              if (docBase.charAt(s+r)==tmp3.charAt(s)) cnt++;

	     }
	    if (cnt==l1) f=1;
          } }
         if (f==1) r1++;
         f=0; if (l2!=0) {
          for(r=0;r<docBase.length()-l2+1;r++)
           {
            int cnt=0;
            for(s=0;s<l2;s++)
             {
              if (docBase.charAt(s+r)==tmp4.charAt(s)) cnt++;

	     }
	    if (cnt==l2) f=1;
          } }
         if (f==1) r2++;
         }

        // Accepts any combination in which each non-empty part was found and at least one part is
        // non-empty.
        if ((r1==0)&&(r2==2)) regOK=1;          // Variante 1
        if ((r1==2)&&(r2==0)) regOK=1;           // Variante 2
        if ((r1==2)&&(r2==2)) regOK=1;           // Variante 3

        // Compares the scheme case-insensitively, so FILE: and file: pages both pass.
        if ( (regOK==0) &&
             ((docBase.charAt(0)=='f')||(docBase.charAt(0)=='F')) &&
             ((docBase.charAt(1)=='i')||(docBase.charAt(1)=='I')) &&
             ((docBase.charAt(2)=='l')||(docBase.charAt(2)=='L')) &&
             ((docBase.charAt(3)=='e')||(docBase.charAt(3)=='E')) &&
             (docBase.charAt(4)==':'))              // Lokal == ok
          {
           regOK=1;
          }

       }
     }
   }

  /**
   * Reads the text file twice: the first pass only counts bytes so that the second pass can size
   * its buffer. On an IOException the message is printed and the text keeps whatever was read
   * before the failure.
   */
  public void loadTxt()
   {
    InputStream f;
    int count=0,c;

    try
     {  u=new URL(getDocumentBase(),getParameter("txtfile"));
        f=u.openStream();
        while ((c=f.read())>-1)
         {
          count++;
         }
        f.close();
     }
      catch(IOException e)
       {
        System.out.println("Fehler beim Lesen der Datei");
       }

    byte b[]=new byte[count+1];
    int stored=0;

    try
     {  u=new URL(getDocumentBase(),getParameter("txtfile"));
        f=u.openStream();
        while ((c=f.read())>-1)
         {
          // Newlines become spaces and carriage returns are dropped, so the whole file scrolls as
          // one line.
          if (c=='\n') { b[stored++]=32; }
           else
            if (c!='\r') b[stored++]=(byte)c;
         }
        f.close();
     }
      catch(IOException e)
       {
        System.out.println("Fehler beim Lesen der Datei");
       }
      txt=new String(b,0,0,stored);

      // The notice uses the bracket commands that horizontalScroller parses: B for a blank run, E0
      // and W0 for no distortion and no water, and L for a link.
      String copyriteadd="[B] [E0][W0]This applet was brought to you by [L http://www.scroll.example Pieter Beispiel].[B] ";

      if (regOK==0)
       {
        txt=txt+copyriteadd;
       }
      // Link URLs and link texts are substrings of txt, so a buffer as long as txt can hold
      // either.
      lnkTemp=new byte[txt.length()];     // room for the longest link url or link text

     // Compares a fixed run of characters at index 75 of the notice: a match sets MODE to 1, a
     // mismatch to 2, and a notice of 90 characters or fewer to 10.
     int z=75;
     String stk=copyriteadd;

     if (stk.length()>z+15)
     {
     if(stk.charAt(z)=='P' && stk.charAt(z+1)=='i' && stk.charAt(z+2)=='e' && stk.charAt(z+3)=='t'
     && stk.charAt(z+4)=='e'&& stk.charAt(z+5)=='r' && stk.charAt(z+7)=='B' && stk.charAt(z+8)=='e'
     && stk.charAt(z+9)=='i'&& stk.charAt(z+10)=='s'&& stk.charAt(z+11)=='p'&& stk.charAt(z+12)=='i'
     && stk.charAt(z+13)=='e'&& stk.charAt(z+14)=='l')
     {
     MODE=1;
     }
     else
     {
    MODE=2;
   }
   }
    else
	{
	MODE=10;
	}

   }

  /**
   * Expects a string like "#FF8000", which gives 255, 128, 0. Any other length, or null, gives
   * red. The first character is not checked, and a character that is not a hex digit counts as 0.
   */
  public Color convertToColor(String s)
   {
    String h="0123456789abcdef";
    int hex[]=new int[6];
    int i,j,red,green,blue;

    if (s==null || s.length() != 7)
     {
      return Color.red;
     }
      for(i=0;i<6;i++)
       for(j=0;j<16;j++)
        if (Character.toLowerCase(s.charAt(i+1))==h.charAt(j)) hex[i]=j;
    red=hex[0]*16+hex[1];
    green=hex[2]*16+hex[3];
    blue=hex[4]*16+hex[5];

    return new Color(red,green,blue);
}

  /**
   * Creates the animation thread only if none is running, so repeated start calls do not spawn a
   * second loop.
   */
  public void start()
   {
    if ( tr == null )
     {
      tr = new Thread(this);
      tr.start();
     }
   }

  /**
   * Clearing tr lets a later start call create a fresh thread.
   */
  public void stop()
   {
    if ( tr != null )
     {
      tr.stop();
      tr = null;
     }
   }

  /**
   * Aims for a frame period of 1000/maxFps milliseconds but sleeps at least TRWAIT. With maxFps=50
   * the target is 20 ms: a 3 ms repaint request with TRWAIT=10 gives 20>13, so the loop sleeps 17
   * ms, while TRWAIT=20 keeps the sleep at 20 ms.
   */
  public void run()
   {
    while(true)
     {
        time_s=System.currentTimeMillis();
    	// repaint only schedules an update on the AWT thread, so time_dur here measures the
    	// request rather than the drawing.
    	repaint();                  // Jump into paint

        time_e=System.currentTimeMillis();
        time_dur=time_e-time_s;

        timetemp=TRWAIT;
        if ((1000/maxFps)>(time_dur+TRWAIT))
            timetemp=(1000/maxFps)-time_dur;

        try { Thread.sleep(timetemp); } catch (InterruptedException e) { };

        time_e=System.currentTimeMillis();
        time_dur=time_e-time_s;
        dur=time_dur;
        // Prevents division by zero when a frame completes within the same millisecond.
        if (time_dur==0) time_dur=1;
        fps=1000/time_dur;
     }
   }

  /**
   * Replaces the default update, which first clears the component with its background, so that
   * each frame goes straight through paint.
   */
  public synchronized void update(Graphics g)
   {
    paint(g);
   }

 int starty=40;

  public void paint(Graphics g)
   {
   // horizontalScroller must run before doBoozer, because doBoozer copies rows out of the strip
   // that horizontalScroller has just drawn.
   if (MODE==1)
    {
     // Clears only the visible area; the strip below is cleared with the background color by
     // horizontalScroller.
     offGfx.setColor(Color.black);   // Reste loeschen
     offGfx.fillRect(0,0,SIZEX,SIZEY);

     horizontalScroller();
     doBoozer();
     // Drawn after doBoozer, so the overlay is not distorted by the row remapping.
     if (showFps!=0) {
     offGfx.setFont(new Font("Arial", Font.PLAIN, 12));
     offGfx.setColor(ftc);
     offGfx.drawString("FPS: "+fps+"; duration: "+dur+" ms; 1000/maxFps:"+(1000/maxFps)+"; timetemp: "+timetemp,10,20);}
    } else
     {
      offGfx.setColor(Color.red);
      offGfx.setFont(new Font("TimesRoman",Font.ITALIC,14));
      offGfx.drawString("JAVA error - Errorcode: "+MODE,10,SIZEY/2-7);
      offGfx.drawString("mail to: pieter@mail.example for more infos!",10,SIZEY/2+10);
     }

     // The finished frame reaches the screen in one drawImage call; the strip below SIZEY is not
     // visible because the applet was resized to SIZEX by SIZEY.
     g.drawImage(offImg,0,0,this); // Fertiges Bild auf den BS bringen
    }

// BooZer Voodoo ..............................................................

 int effect=3,effpt,eff6a,eff6b,eff6c,sinMax;

  /**
   * Builds lines for the chosen effect and the water, then copies rows accordingly. A value k>0
   * selects glyph row k-1, because horizontalScroller draws the glyph tops one row below SIZEY,
   * and 0 selects the empty top row of the strip.
   */
  public void doBoozer()
   {
    int add;
// Reset lines
    for(int i=0;i<SIZEY;i++) lines[i]=0;

    if (++effpt>=sinMax) effpt=0;

    if (effect==0) // keine Verzerrungen
     {
      // Places the text unstretched in the middle: SIZEY=200 and fontMax=20 fill rows 90 to 109.
      for(int i=0;i<fontMax;i++) lines[i+(SIZEY-fontMax)/2]=i+1;
     }

    if (effect==1) // Sinus
     {
      // add swings between plus and minus (SIZEY-fontMax)/2 over sinMax frames, so the band moves
      // up and down within the area.
      add=(int)(Math.sin((effpt*2*Math.PI)/sinMax)*(SIZEY-fontMax)/2);
      for(int i=0;i<fontMax;i++)
       {
        int loc=i+(SIZEY-fontMax)/2+add;
        if ((loc>=0)&&(loc<SIZEY-1)) lines[loc]=i+1;
       }
     }

    if (effect==2) // Sinus (halbe Periode)
     {
      // Over sinMax frames the sine goes from 0 to 1 and back, so with SIZEY=200 and fontMax=20
      // add moves from 90 to -90 and back, and the band travels from the bottom to the top and
      // back down.
      add=(int)((SIZEY-fontMax)/2-Math.sin((effpt*Math.PI)/sinMax)*(SIZEY-fontMax));
      for(int i=0;i<fontMax;i++)
       {
        int loc=i+(SIZEY-fontMax)/2+add;
	if ((loc>=0)&&(loc<SIZEY-1)) lines[loc]=i+1;
       }
     }

    if (effect==3) // Doppelt
     {
      for(int i=0;i<fontMax;i++)
       {
        // Each font row fills two screen rows, and the third stays 0 as a background gap; with
        // fontMax=20 the 60-row band starts at row 70.
        int loc=i*3+(SIZEY-fontMax*3)/2;
        if ((loc>=0)&&(loc<SIZEY-1)) { lines[loc]=i+1;
        lines[loc+1]=i+1; }
       }
     }

    if (effect==4) // Doppelt, Sinus
     {
      // The same swing as effect 1, applied to the tripled band height.
      add=(int)(Math.sin((effpt*2*Math.PI)/sinMax)*(SIZEY-fontMax*3)/2);
      for(int i=0;i<fontMax;i++)
       {
        int loc=i*3+(SIZEY-fontMax*3)/2+add;
        if ((loc>=0)&&(loc<SIZEY-1)) { lines[loc]=i+1;
        lines[loc+1]=i+1; }
       }
     }

    if (effect==5) // Doppelt, Sinus (halbe Periode)
     {
      // The same bottom-to-top travel as effect 2, applied to the tripled band height.
      add=(int)((SIZEY-fontMax*3)/2-Math.sin((effpt*Math.PI)/sinMax)*(SIZEY-fontMax*3));
      for(int i=0;i<fontMax;i++)
       {
        int loc=i*3+(SIZEY-fontMax*3)/2+add;
	if ((loc>=0)&&(loc<SIZEY-1)) { lines[loc]=i+1;
        lines[loc+1]=i+1; }
       }
     }

if (effect==6) // Wellen
{
        int sinPer=((fontMax*4)/3);
        int cosPer=((fontMax*6)/5);
        int loc=0,fontRow;

        // Starting from the persistent counters makes the wave pattern move from frame to frame
        // rather than restart.
        int sinPt=eff6a;
	fontRow=eff6b;
        int cosPt=eff6c;

        if (++eff6c>=cosPer) eff6c=0;
        if (++eff6a>=sinPer) eff6a=0;
        // eff6b advances on every second frame, when eff6a is even, so the starting font row
        // scrolls more slowly than the phases.
        if (eff6a%2==0) { if (++eff6b>=fontMax) eff6b=0; };

        // Repeats each font row rowHeight times and cycles through the font rows until the whole
        // height is filled. The phases eff6a and eff6c advance once per frame, with periods 4/3 and
        // 6/5 of fontMax. Example: fontMax=15 gives periods of 20 and 18.
        do{
          // The average of sine and cosine lies in -1 to 1, so the height ranges from 0 to about
          // fontMax/3; with fontMax=15 that is 0 to 4 rows, and the clamp to 1 guarantees that loc
          // grows and the loop ends.
          int rowHeight=(int)(((Math.sin((sinPt*2*Math.PI)/sinPer)+Math.cos((cosPt*2*Math.PI)/cosPer))/2)*(fontMax/6)+fontMax/6);
          if (rowHeight<1) rowHeight=1;

          for (int i=0;i<rowHeight;i++)
           {
             if (loc<SIZEY) lines[loc]=fontRow;
             loc++;
           }

          // Wraps to 1 rather than 0 because value 0 would select the background row.
          fontRow++;if (fontRow>=fontMax) fontRow=1;
          if (++sinPt>=sinPer) sinPt=0;
          if (++cosPt>=cosPer) cosPt=0;
         } while (loc<SIZEY);
       }

// Uses a single sine and stops after fontMax-1 font rows, leaving any remaining rows at 0. With
// SIZEY=200 and fontMax=20 the factor 200/20*9/10 is 9, so each row is 0 to 18 screen rows high.
if (effect==7) // Wellen monoton
{
        int sinPer=((fontMax*4)/3);
        int cosPer=((fontMax*6)/5);
        int loc=0,fontRow=1;

        int sinPt=eff6a;

        if (++eff6c>=cosPer) eff6c=0;
        if (++eff6a>=sinPer) eff6a=0;
        if (eff6a%2==0) { if (++eff6b>=fontMax) eff6b=0; };

        do{
          int rowHeight=(int)((Math.sin((sinPt*2*Math.PI)/sinPer))*(SIZEY/fontMax*9/10)+SIZEY/fontMax*9/10);
          if (rowHeight<1) rowHeight=1;

          for (int i=0;i<rowHeight;i++)
           {
             if (loc<SIZEY) lines[loc]=fontRow;
             loc++;
           }
          fontRow++;if (fontRow>=fontMax) break;
          if (++sinPt>=sinPer) sinPt=0;
         } while (loc<SIZEY);
       }

// Like effect 7, but the row heights follow the average of a sine and a cosine with different
// periods.
if (effect==8) // Wellen kurvenreich
{
        int sinPer=((fontMax*4)/3);
        int cosPer=((fontMax*6)/5);
        int loc=0,fontRow=1;

        int sinPt=eff6a;
        int cosPt=eff6c;

        if (++eff6c>=cosPer) eff6c=0;
        if (++eff6a>=sinPer) eff6a=0;
        if (eff6a%2==0) { if (++eff6b>=fontMax) eff6b=0; };

        do{
          int rowHeight=(int)(((Math.sin((sinPt*2*Math.PI)/sinPer)+Math.cos((cosPt*2*Math.PI)/cosPer)))/2*(SIZEY/fontMax*9/10)+SIZEY/fontMax*9/10);
          if (rowHeight<1) rowHeight=1;

          for (int i=0;i<rowHeight;i++)
           {
             if (loc<SIZEY) lines[loc]=fontRow;
             loc++;
           }
          fontRow++;if (fontRow>=fontMax) break;
          if (++sinPt>=sinPer) sinPt=0;
          if (++cosPt>=cosPer) cosPt=0;
         } while (loc<SIZEY);
       }

// Draws two copies of the text half a cycle apart. Each copy's height is up to 2*fontMax and at
// least fontMax/3, and step spreads the font rows over that height: with fontMax=20 and a height
// of 40, step is 0.5, so each font row fills two screen rows.
if (effect==9) // Doppelspirale
       {
         int scale=2,i,add1,add2,oldeff;
	 double size1,size2,step1,step2,loc1,loc2,loc,step,size;


           add1=(int)((Math.sin((effpt*2*Math.PI)/sinMax))*(SIZEY-fontMax*scale)/2.0+(SIZEY-fontMax*scale)/2);
           size1=fontMax*(Math.sin(effpt*Math.PI/sinMax)*2);
           if (size1<fontMax/3) size1=fontMax/3;
           loc1=1;
           step1=(fontMax)/size1;
           // Moves the copy by half the height change, so it grows and shrinks around its own
           // center.
           add1+=(int)((size1-fontMax)/2);

        oldeff=effpt;
        // effpt is shifted temporarily to compute the second copy and is restored at the end, so
        // the frame phase is not disturbed.
        if ((effpt+=sinMax/2)>=sinMax) effpt-=sinMax;
        add2=(int)((Math.sin((effpt*2*Math.PI)/sinMax))*(SIZEY-fontMax*scale)/2.0+(SIZEY-fontMax*scale)/2);
        size2=fontMax*(Math.sin(effpt*Math.PI/sinMax)*2);
        if (size2<fontMax/3) size2=fontMax/3;
        loc2=1;
        step2=(fontMax)/size2;
        add2+=(int)((size2-fontMax)/2);

//scan 1

	  if (effpt>sinMax/2) { add=add1; loc=loc1; step=step1; size=size1; } else
	   { add=add2; loc=loc2; step=step2; size=size2; }

        for(i=0;i<(int)size;i++)
        {
         if ((add+i>=0) && (add+i<SIZEY-1)) lines[add+i]=(int)loc;
         loc+=step;
        }

//scan 2

	  if (effpt<sinMax/2) { add=add1; loc=loc1; step=step1; size=size1; } else
	   { add=add2; loc=loc2; step=step2; size=size2; }

        for(i=0;i<(int)size;i++)
        {
         if ((add+i>=0) && (add+i<SIZEY-1)) lines[add+i]=(int)loc;
          loc+=step;
        }
  	effpt=oldeff;
       }


// Wasser berechnen:

  if (water!=0)
   {
    double c=0;
    // w starts from the persistent waterpt, so the ripple pattern shifts as waterpt advances.
    int w=waterpt;
    // Each water row copies a row from above it. The offset c grows by 0 to 4 (about 2) per row,
    // so the source moves upward as the target moves down, which mirrors the text. waterpart is a
    // share of SIZEY: SIZEY=200 with a waterpart of 25 gives 50 rows. A source above the top is row 0.
    for(int i=SIZEY-waterpart;i<SIZEY;i++)
     {
       lines[i]=lines[Math.max(0,(int)(i-c))];
       c+=2+(Math.sin((w*Math.PI)/100)*2);
       // w cycles over waterpart/5 values, so the ripple repeats that many rows down.
       if (++w>=waterpart/5) w=0;
     }
    // waterpt advances only on every third frame, which slows the ripple.
    if (++waterpt2>=3)
     {  waterpt2=0; if (++waterpt>=waterpart/5) waterpt=0; }
   }


// Schreibe den Screen um:

    for(int i=0;i<SIZEY;i++)
     {
       // Each visible row i is copied from the text strip below the frame, from row
       // lines[i]+SIZEY. dy equals i-cy, so the source row lands on row i. Example: SIZEY=200,
       // lines[50]=3 gives cy=203 and dy=-153, so row 203 goes to row 50.
       int cy=lines[i]+SIZEY;
       int dy=(-SIZEY+i)-cy+SIZEY;
       // Copies one full-width row at a time, so lines alone decides the shape of the frame.
       offGfx.copyArea(0,cy,SIZEX,1,0,dy);
     }
   }

  int waterpart=100,water,waterpt,waterpt2;  // Details fuer Waterdemo.

  /**
   * Ring buffers of 300 entries hold the characters that are currently visible and their pixel
   * widths.
   */
  byte tmpBuf[]=new byte[300];
  byte scrBuf[]=new byte[300];
  int widBuf[]=new int[300];                 // Zeichenbreiten

  /**
   * bufPt is where the ring is written, offStart the first visible character, anfPt how many of
   * its pixels have left the left edge, actPt the pixels scrolled since the last character was
   * read, and txtPt the read position in txt.
   */
  int bufPt,widPt,actPt,offPt,txtPt,anfPt,offStart;

  String getAway="";
  /**
   * Up to 32 link slots with the address, the text and the start and end x; -1,-1 marks a free
   * slot.
   */
  String actLink[]=new String[32];               // HREFs hier drueber
  String actLinkOver[]=new String[32];           // Linktexte
  int    actLnkS[]=new int[32],actLnkE[]=new int[32];// Start und Ende (x)

  /**
   * While doBlank is 1, spaces are fed into the ring instead of text, blankPt counting them up to
   * blankMax.
   */
  int doBlank,blankPt,blankMax;                  // blanks

  /**
   * Fills the ring with spaces that cover SIZEX+fontMax pixels. With SIZEX=400, fontMax=20 and a
   * space width of 5, bufPt becomes 85 and widPt 425-420=5, and blankMax=85 lets a [B] command
   * clear the whole width.
   */
  public void scrollerInit()
   {
    int i;

    offGfx.setFont(txFnt);

    for(i=0;i<300;i++)
     {
      scrBuf[i]=32; widBuf[i]=offGfx.getFontMetrics().charWidth(' ');
     }
    bufPt=((SIZEX+fontMax)/offGfx.getFontMetrics().charWidth(' '))+1;
    widPt=(bufPt*offGfx.getFontMetrics().charWidth(' '))-(SIZEX+fontMax);

    blankMax=bufPt;

// Init fuer actLinks ...

    for(i=0;i<32;i++)
     { actLink[i]=""; actLinkOver[i]=""; actLnkS[i]=-1; actLnkE[i]=-1; }   // -1,-1 heisst: frei

   }

  /**
   * Moves the strip left by speed pixels per call. Each pixel shifts the links and advances actPt;
   * when actPt reaches widPt, the width of the last character, the next character is read from txt
   * and its commands are parsed. The ring section from offStart to bufPt is then drawn and shifted
   * left by anfPt.
   */
  public void horizontalScroller()
   {
    int i;

// Textzeile loeschen:

    offGfx.setColor(bgc);
    // Two rows more than fontMax, covering the background row 0 and the one-row glyph offset.
    offGfx.fillRect(0,SIZEY,SIZEX,fontMax+2);
    offGfx.setColor(ftc);

    offGfx.setFont(txFnt);

    for(int s=0;s<speed;s++)
    {
// Links mitschieben

    for(i=0;i<32;i++) if ((actLnkS[i]>=0)||(actLnkE[i]>=0)) { actLnkS[i]--; actLnkE[i]--; }

// Take care of Scroller:

     if (++actPt==widPt)
     {
      actPt=0;
      if (++bufPt==300) bufPt=0;
      byte b;

      // [L starts a link, [E, [S and [W take one digit each and clamp out-of-range values to 0, 1
      // and 0, and [B starts a blank run. The loop repeats while the next character opens another
      // command, and any ] is skipped, so closing brackets never scroll.
      if (doBlank!=1)
       {
    do{
  	b=(byte)txt.charAt(txtPt++);          // Zeiche lesen..

	if (b=='[')
	 {
          b=(byte)txt.charAt(txtPt++);        // Zeiche lesen..
          if ((b=='L')||(b=='l')) txtReadLink();

          if ((b=='E')||(b=='e'))
     	   { b=(byte)txt.charAt(txtPt++); effect=b-'0'; if ((effect<0)||(effect>9)) effect=0; txtPt++; }

	  if ((b=='S')||(b=='s'))
	   { b=(byte)txt.charAt(txtPt++); speed=b-'0'; if ((speed<1)||(speed>9)) speed=1; txtPt++; }

	  if ((b=='W')||(b=='w'))
	   { b=(byte)txt.charAt(txtPt++); water=b-'0'; if ((water<0)||(water>1)) water=0; txtPt++; }

          if ((b=='B')||(b=='b')) { doBlank=1; blankPt=0; }

          if (txtPt==txt.length()) txtPt=0;
          b=(byte)txt.charAt(txtPt++);  // Zeiche lesen..
	 }
        if (txtPt==txt.length()) txtPt=0;
        if (b==']') b=(byte)txt.charAt(txtPt++);    // Zeiche lesen..
        if (b=='[') txtPt--;                        // Naechsten Befehl erneut lesen
       }
        while(b=='[');

       } else
           {
            b=32;
	    // The run ends after blankMax+1 spaces, because the comparison uses the value before the
	    // increment.
	    if ((blankPt++)>=blankMax) doBlank=0;
           }

	// Wrapping txtPt to 0 makes the text repeat endlessly.
	if (txtPt==txt.length()) txtPt=0;

    scrBuf[bufPt]=b;
    // b&0xff gives the unsigned character code, so bytes above 127 are measured correctly; the
    // width becomes the pixel count until the next read.
    widPt=offGfx.getFontMetrics().charWidth(b&0xff);
    widBuf[bufPt]=widPt;
    }

// Take care of offstart

    if (++anfPt==widBuf[offStart])
    {
     anfPt=0;
     if (++offStart==300) offStart=0;
    }
   }

    // Counts the characters from offStart to bufPt, adding 300 when the range wraps around the
    // ring.
    int j=offStart,l=bufPt-offStart;
    if (l<0) l+=300;

    for(i=0;i<l;i++)
     {
      tmpBuf[i]=scrBuf[j++]; if (j==300) j=0;
     }

// Text schreiben

    offGfx.drawString(new String(tmpBuf,0,0,l),0-anfPt,SIZEY+fontBase+1);

    // Tests only the x coordinate, since the only visible row band is the scroller; the link is
    // repainted in the link color over its normal text.
    int overLink=0;

    for(i=0;i<32;i++)
     {
      if ((mousex>actLnkS[i])&&(mousex<actLnkE[i])&&(mousex!=-1))
       {
        overLink=1;
        offGfx.setColor(bgc);
        offGfx.fillRect(actLnkS[i],SIZEY,actLnkE[i]-actLnkS[i],fontMax); // Loeschen
        offGfx.setColor(lkc);
        offGfx.drawString(actLinkOver[i],actLnkS[i],SIZEY+fontBase+1);
        goWhere=actLink[i];
       }
     }

    // Assigning the literal "" is what mouseUp and showStat compare against.
    if (overLink==0) goWhere="";
    if ((mousex!=-1)&&(mousey!=-1)) showStat();
   }

 byte lnkTemp[];                                 // loadTxt makes it as long as the text

  /**
   * Called with txtPt just after the L. The URL runs up to the next space, and addresses starting
   * with http: or mailto: are kept, while anything else is prefixed with codeBase. The link text
   * up to ] is copied through a separate pointer, so txtPt stays at the text and it still scrolls
   * as normal characters.
   */
  public void txtReadLink()
   {
    int n1,lnkWidth,lnkIndex;
    byte cc;

    n1=0;
    lnkIndex=-1;

    do{                        // Freien Platz fuer den Link suchen....
       // Takes the last free slot among the first 31.
       if ((actLnkS[n1]<0)&&(actLnkE[n1]<0)) lnkIndex=n1;
       n1++;
      } while ((lnkIndex==-1)&&(n1!=31));

    // Skips the space between L and the URL.
    txtPt++;                   // skip a space.

    int bc=0;
    do
    {
     cc=(byte)txt.charAt(txtPt++);
     if (cc!=' ') lnkTemp[bc++]=cc;
    } while (cc!=' ');

// Der Link ist in lnkTemp

    String lnkUrl=new String(lnkTemp,0,0,bc);

//  Kopieren und warten auf ] dort auch kopieren..

    if ( ((lnkUrl.charAt(0)=='h')||(lnkUrl.charAt(0)=='H')) &&
	 ((lnkUrl.charAt(1)=='t')||(lnkUrl.charAt(1)=='T')) &&
         ((lnkUrl.charAt(2)=='t')||(lnkUrl.charAt(2)=='T')) &&
         ((lnkUrl.charAt(3)=='p')||(lnkUrl.charAt(3)=='P')) &&
     	 (lnkUrl.charAt(4)==':') )
          {
           actLink[lnkIndex]=lnkUrl;        // In lnkUrl steht nun der link *aus* dem text
          }
    else
	 if ( (lnkUrl.charAt(0)=='m') &&
	 (lnkUrl.charAt(1)=='a') &&
         (lnkUrl.charAt(2)=='i') &&
         (lnkUrl.charAt(3)=='l') &&
         (lnkUrl.charAt(4)=='t') &&
         (lnkUrl.charAt(5)=='o') &&
         (lnkUrl.charAt(6)==':') )
         {
          actLink[lnkIndex]=lnkUrl;
         }
    else
          {
           actLink[lnkIndex]=codeBase+lnkUrl;
          }

    int txtPt2=txtPt; bc=0;

    do
    {
     cc=(byte)txt.charAt(txtPt2++);
     if (cc!=']') lnkTemp[bc++]=cc;
    } while (cc!=']');

// Der Linktext ist in lnkTemp

    String lnkText=new String(lnkTemp,0,0,bc);
    actLinkOver[lnkIndex]=lnkText;

//  Get real Link length:

    lnkWidth=offGfx.getFontMetrics().stringWidth(lnkText);

// Berechne Anfang / Endpunkt aus aktuellen Daten:

    actLnkS[lnkIndex]=SIZEX+fontMax+offGfx.getFontMetrics().charWidth(' ');
    actLnkE[lnkIndex]=actLnkS[lnkIndex]+lnkWidth;
   }                             // Ende von ReadLink ...
}
