/*
 * Exercises the scroller applet end to end. page() writes an applet page from PARAMS, with
 * per-test overrides, plus the scroll text. AppletViewer parses that page, creates the applet and
 * calls init(), and each test then reads and sets the applet's fields directly. Apart from the
 * thread test, frames are advanced by calling horizontalScroller() or doBoozer() by hand, so
 * results do not depend on timing. Drawing checks paint into an off-screen 400x200 image and
 * search it for a colour.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each test starts the applet through the host stand-in on a page, as the program is run. */
public class BoozerScrollerTest
{
  /**
   * The tests expect the applet to append this string to a loaded text while regOK is 0, so txt is
   * compared against the text plus CREDIT.
   */
  static final String CREDIT="[B] [E0][W0]This applet was brought to you by [L http://www.scroll.example Pieter Beispiel].[B] ";

  /**
   * Name/value pairs in order, with regCode empty. page() writes one param tag per name.
   */
  static final String[] PARAMS={"copyright by pieter beispiel","1","pieter@mail.example","1","thread","10",
    "waterpart","25","water","0","speed","1","sinMax","20","effect","3","showFps","0","maxFps","50",
    "regCode","","txtfile","t.txt","backCol","#000040","linkColor","#ffff00","fontColor","#00ff00",
    "fontStyle","1","fontName","SansSerif","fontSize","20","linkTarget","_blank","statusText","Own status"};

  @Rule public TemporaryFolder dir=new TemporaryFolder();

  /** Writes t.html (PARAMS, some replaced) and its text t.txt; returns the page. */
  Path page(String text,String... params) throws Exception
   {
    // LinkedHashMap keeps the PARAMS order and lets an override replace a value in place. For
    // example, page(t,"effect","0") turns effect 3 into 0 without adding a second param tag.
    Map<String,String> p=new LinkedHashMap<>();
    for (int i=0;i<PARAMS.length;i+=2) p.put(PARAMS[i],PARAMS[i+1]);
    for (int i=0;i<params.length;i+=2) p.put(params[i],params[i+1]);
    StringBuilder s=new StringBuilder("<applet code=\"BoozerScroller.class\" width=\"400\" height=\"200\">\n");
    p.forEach((n,v)->s.append("<param name=\"").append(n).append("\" value=\"").append(v).append("\">\n"));
    // Written as ISO-8859-1 so characters such as Ä take one byte each. The file sits next to
    // t.html under the name given by txtfile.
    Files.writeString(dir.getRoot().toPath().resolve("t.txt"),text,StandardCharsets.ISO_8859_1);
    // writeString returns the path it wrote, so the caller gets t.html. Param names and values
    // here are plain ASCII.
    return Files.writeString(dir.getRoot().toPath().resolve("t.html"),s+"</applet>\n");
   }

  AppletViewer viewer(String text,String... params) throws Exception
   {
    return new AppletViewer(page(text,params).toString());
   }

  /**
   * Compares only the low 24 bits, so differences in alpha between pixel values and Color.getRGB()
   * are ignored. Returns on the first matching pixel.
   */
  static boolean holds(BufferedImage img,Color c)
   {
    for (int x=0;x<img.getWidth();x++)
     for (int y=0;y<img.getHeight();y++)
      if ((img.getRGB(x,y)&0xffffff)==(c.getRGB()&0xffffff)) return true;
    return false;
   }

  /** Scrolls until the command at the first place of marker has been read. */
  static void scrollPast(BoozerScroller b,String marker)
   {
    // If the marker is absent, at is -1 and no step is taken, because txtPt starts at or above 0.
    int at=b.txt.indexOf(marker);
    for (int n=0;b.txtPt<=at;n++)
     {
      // The 100000-step cap turns a scroller that never passes the marker into a failure instead
      // of an endless loop.
      assertTrue("stuck before "+marker,n<100000);
      b.horizontalScroller();
     }
   }

  @Test public void startShowsTheShippedTextWithTheCreditAppended() throws Exception
   {
    // Uses relative paths to the shipped page and text, so the test must run from the project
    // root.
    BoozerScroller b=(BoozerScroller)new AppletViewer("src/main/resources/BoozerScroller.html").applet;
    String file=new String(Files.readAllBytes(Path.of("src/main/resources/scroll.txt")),StandardCharsets.ISO_8859_1);
    // Line ends become spaces, with CR dropped and LF changed to a space. For example, "a\r\nb"
    // becomes "a b" before the credit is appended.
    assertEquals(file.replace("\r","").replace('\n',' ')+CREDIT,b.txt);

    BufferedImage img=new BufferedImage(400,200,BufferedImage.TYPE_INT_RGB);
    // Sixty frames are painted so that some text has been drawn before the image is searched for
    // the font colour ftc.
    for (int i=0;i<60;i++) b.paint(img.getGraphics());
    assertTrue(holds(img,b.ftc));
   }

  @Test public void textCommandsSetEffectSpeedWaterBlankAndLinks() throws Exception
   {
    BoozerScroller b=(BoozerScroller)viewer("ab[E5]cd[E:]ef[S2]gh[S0]\u00c4\u00e4[S2]gh[W1]ij[B]kl[L http://a.example/x A] [L mailto:m@a.example M] [L rel.html R] end ").applet;
    scrollPast(b,"[E5]"); assertEquals(5,b.effect);
    // The test expects [E:] to give effect 0 and [S0] to give speed 1, not the literal values.
    scrollPast(b,"[E:]"); assertEquals(0,b.effect);
    scrollPast(b,"[S2]"); assertEquals(2,b.speed);
    scrollPast(b,"[S0]"); assertEquals(1,b.speed);
    scrollPast(b,"\u00e4[S2]");
    // Once both umlauts are read, each of the first 300 buffered characters, masked to 0..255,
    // must have its real glyph width in widBuf. The mask keeps Ä (0xC4) from becoming a negative
    // value.
    for (int i=0;i<300;i++)
     assertEquals(b.offGfx.getFontMetrics().charWidth((char)(b.scrBuf[i]&0xff)),b.widBuf[i]);
    scrollPast(b,"[W1]"); assertEquals(1,b.water);
    scrollPast(b,"[B]"); assertEquals(1,b.doBlank);
    scrollPast(b,"[L rel");
    // The relative link must come out resolved against the folder of the file page, ending in
    // rel.html.
    assertTrue(Arrays.asList(b.actLink).containsAll(Arrays.asList("http://a.example/x","mailto:m@a.example",
               dir.getRoot().toURI().toURL()+"rel.html")));
   }

  @Test public void everyEffectMapsOnlyFontRows() throws Exception
   {
    BoozerScroller b=(BoozerScroller)viewer("text ").applet;
    // mid is the first row of a font band centred in SIZEY rows. With effect 0, rows mid to
    // mid+fontMax-1 must hold font rows 1..fontMax and every other row must be 0.
    int mid=(b.SIZEY-b.fontMax)/2;
    for (int e=0;e<=9;e++)
     {
      b.effect=e;
      boolean any=false;
      for (int f=0;f<b.sinMax;f++)
       {
        b.doBoozer();
        for (int r:b.lines)
         {
          // Each entry of lines is a font row from 1 to fontMax, or 0 for an empty screen row.
          assertTrue("effect "+e+" row "+r,r>=0&&r<=b.fontMax);
          any|=r>0;
         }
       }
      assertTrue("effect "+e+" shows nothing",any);
      if (e==0)
       for (int i=0;i<b.SIZEY;i++)
        assertEquals(i>=mid&&i<mid+b.fontMax ? i-mid+1 : 0,b.lines[i]);
      if (e==3)
       for (int i=0;i<b.fontMax;i++)
        {
         // Effect 3 must show each font row twice followed by a blank row, in a block 3*fontMax
         // tall that is centred. If SIZEY were 200 and fontMax 20, i=0 gives loc 70 and
         // lines[70..72] = 1,1,0.
         int loc=i*3+(b.SIZEY-b.fontMax*3)/2;
         assertArrayEquals(new int[]{i+1,i+1,0},Arrays.copyOfRange(b.lines,loc,loc+3));
        }
     }

    // Tall Ä glyphs at speed 9 must never reach pixel row 0, which has to stay the background
    // colour bgc in all 60 frames.
    b=(BoozerScroller)viewer("\u00c4\u00c4\u00c4 ","effect","0","speed","9").applet;
    BufferedImage img=new BufferedImage(400,200,BufferedImage.TYPE_INT_RGB);
    for (int f=0;f<60;f++)
     {
      b.paint(img.getGraphics());
      for (int x=0;x<400;x++) assertEquals("frame "+f,b.bgc.getRGB(),img.getRGB(x,0));
     }
   }

  @Test public void waterMirrorsTheRowsAboveIt() throws Exception
   {
    BoozerScroller b=(BoozerScroller)viewer("text ","effect","0","water","1").applet;
    b.doBoozer();
    int last=Integer.MAX_VALUE,seen=0;
    // Within the bottom waterpart rows, non-empty entries must not grow going down, so the font
    // appears upside down. At least half the font rows must show up.
    for (int i=b.SIZEY-b.waterpart;i<b.SIZEY;i++)
     if (b.lines[i]>0)
      {
       assertTrue("row "+i+" not mirrored",b.lines[i]<=last);
       last=b.lines[i]; seen++;
      }
    assertTrue(seen>=b.fontMax/2);

    b=(BoozerScroller)viewer("text ","effect","0","water","1","waterpart","50").applet;
    // With a 50-row water part, many frames of doBoozer() must run without throwing. Nothing else
    // is asserted.
    for (int f=0;f<3*b.waterpart;f++) b.doBoozer();
   }

  @Test public void pointingAtALinkFollowsIt() throws Exception
   {
    BoozerScroller b=(BoozerScroller)viewer("[L http://a.example/x Here is a link] and more text ").applet;
    int k=0;
    // Scrolls until the link starts left of x=200, the middle of the 400-wide applet. Its slot k
    // among the 31 is looked up again after every step.
    for (int n=0;!(b.actLink[k].equals("http://a.example/x")&&b.actLnkS[k]<200);n++)
     {
      assertTrue(n<1000);
      b.horizontalScroller();
      for (k=0;k<31&&!b.actLink[k].equals("http://a.example/x");k++);
     }
    int x=(b.actLnkS[k]+b.actLnkE[k])/2;
    b.mouseMove(null,x,50);
    // The pointer position from mouseMove is only turned into goWhere by the next scroll step.
    b.horizontalScroller();
    assertEquals("http://a.example/x",b.goWhere);

    PrintStream out=System.out;
    ByteArrayOutputStream got=new ByteArrayOutputStream();
    // The viewer reports showDocument on standard output, so stdout is captured. The target _blank
    // comes from the linkTarget parameter.
    System.setOut(new PrintStream(got,true));
    try { b.mouseUp(null,x,50); } finally { System.setOut(out); }
    assertEquals("showDocument http://a.example/x _blank",got.toString().trim());

    // At x=1 the pointer is expected to be off every link, so after one step goWhere is empty
    // again.
    b.mouseMove(null,1,50);
    b.horizontalScroller();
    assertEquals("",b.goWhere);
   }

  @Test public void statusLineShowsTheCreditWhileThePointerIsIn() throws Exception
   {
    AppletViewer v=viewer("text ");
    BoozerScroller b=(BoozerScroller)v.applet;
    b.mouseEnter(null,10,10);
    // While the pointer is inside, the status line must show the applet's stat text rather than
    // the page's statusText. Exit clears it, and a later move shows it again.
    assertEquals(b.stat,v.status.getText());
    assertNotEquals("Own status",b.stat);
    b.mouseExit(null,-1,-1);
    assertEquals("",v.status.getText());
    b.mouseMove(null,10,10);
    assertEquals(b.stat,v.status.getText());
   }

  @Test public void registrationStaysInForce() throws Exception
   {
    BoozerScroller b=(BoozerScroller)viewer("text ").applet;
    assertEquals(0,b.regOK);
    assertEquals("text "+CREDIT,b.txt);

    page("text ","regCode","stm4804qqqq");
    // Port 0 lets the system pick a free port, which is read back through getAddress().
    HttpServer http=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
    http.createContext("/",ex->{
      // Drops the leading slash of the request path and serves that file from the temporary
      // folder.
      byte[] body=Files.readAllBytes(dir.getRoot().toPath().resolve(ex.getRequestURI().getPath().substring(1)));
      ex.sendResponseHeaders(200,body.length);
      ex.getResponseBody().write(body);
      ex.close();
     });
    http.start();
    try
     {
      b=(BoozerScroller)new AppletViewer("http://127.0.0.1:"+http.getAddress().getPort()+"/t.html").applet;
     }
     finally { http.stop(0); }
    assertEquals(0,b.regOK);
    assertEquals("text "+CREDIT,b.txt);
    assertNotEquals("Own status",b.stat);

    // With MODE set to 2, paint must draw red and must not draw the font colour.
    b.MODE=2;
    BufferedImage img=new BufferedImage(400,200,BufferedImage.TYPE_INT_RGB);
    b.paint(img.getGraphics());
    assertTrue(holds(img,Color.red));
    assertFalse(holds(img,b.ftc));
   }

  @Test public void threadPacesFramesUntilStopped() throws Exception
   {
    BoozerScroller b=(BoozerScroller)viewer("text ").applet;
    b.start();
    Thread t=b.tr;
    // Waits at most about two seconds for the thread to report a frame rate. The rate must then be
    // above 0 and no higher than maxFps.
    for (int n=0;b.fps==0&&n<100;n++) Thread.sleep(20);
    assertTrue(b.fps>0&&b.fps<=b.maxFps);
    b.stop();
    // stop() must end the thread within two seconds of the join.
    t.join(2000);
    assertFalse(t.isAlive());
   }

  @Test public void colorsAndFontStyles() throws Exception
   {
    BoozerScroller b=(BoozerScroller)viewer("text ").applet;
    assertEquals(new Color(255,128,0),b.convertToColor("#ff8000"));
    assertEquals(new Color(255,128,0),b.convertToColor("#FF8000"));
    // An invalid hex digit is counted as 0 here, so "1g" gives 0x10 = 16. null and strings too
    // short give red.
    assertEquals(new Color(16,0x23,0x45),b.convertToColor("#1g2345"));
    assertEquals(Color.red,b.convertToColor(null));
    assertEquals(Color.red,b.convertToColor("#fff"));

    // fontStyle values 0 to 3 map to plain, bold, italic and bold-italic. An out-of-range 7 must
    // give plain.
    int[] want={Font.PLAIN,Font.BOLD,Font.ITALIC,Font.BOLD|Font.ITALIC,Font.PLAIN};
    String[] style={"0","1","2","3","7"};
    for (int i=0;i<style.length;i++)
     assertEquals(want[i],((BoozerScroller)viewer("text ","fontStyle",style[i]).applet).txFnt.getStyle());
   }
}
