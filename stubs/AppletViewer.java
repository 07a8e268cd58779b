// Stand-in for the browser / appletviewer that hosts the applet: no applet host runs on JDK 17.
// Reads the page's first <applet> tag and its <param>s, is the applet's AppletStub and
// AppletContext, shows the status line under the applet and prints showDocument on stdout.
// Run as: java -cp target/classes AppletViewer PAGE   (PAGE a file path or a URL)

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext
{
  static final Pattern ATTR=Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

  URL page,codeBase;
  Map<String,String> params=new HashMap<>();   // names in lower case
  Applet applet;
  Frame frame;
  Label status=new Label("");

  /** Reads PAGE, creates the applet in a displayable frame and calls init(). */
  public AppletViewer(String pageName) throws Exception
   {
    try { page=new URL(pageName); }
     catch(MalformedURLException e) { page=new File(pageName).getAbsoluteFile().toURI().toURL(); }

    String html;
    try (InputStream in=page.openStream()) { html=new String(in.readAllBytes(),"ISO-8859-1"); }

    Matcher m=Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)</applet>").matcher(html);
    if (!m.find()) throw new IllegalArgumentException("no <applet> tag in "+page);
    Map<String,String> tag=attributes(m.group(1));
    Matcher p=Pattern.compile("(?is)<param\\b([^>]*)>").matcher(m.group(2));
    while (p.find())
     {
      Map<String,String> a=attributes(p.group(1));
      if (a.containsKey("name")) params.put(a.get("name").toLowerCase(),a.getOrDefault("value",""));
     }

    String cb=tag.getOrDefault("codebase",".");
    codeBase=new URL(page,cb.endsWith("/") ? cb : cb+"/");
    String code=tag.get("code").replaceFirst("\\.class$","");
    applet=(Applet)Class.forName(code).getDeclaredConstructor().newInstance();
    applet.setStub(this);
    applet.setPreferredSize(new Dimension(Integer.parseInt(tag.get("width")),Integer.parseInt(tag.get("height"))));

    frame=new Frame(page.toString());
    frame.add(applet,BorderLayout.CENTER);
    frame.add(status,BorderLayout.SOUTH);
    frame.pack();                              // displayable, so createImage() works in init()
    applet.init();
   }

  static Map<String,String> attributes(String s)
   {
    Map<String,String> a=new HashMap<>();
    Matcher m=ATTR.matcher(s);
    while (m.find())
     a.put(m.group(1).toLowerCase(),m.group(2)!=null ? m.group(2) : m.group(3)!=null ? m.group(3) : m.group(4));
    return a;
   }

  public static void main(String[] args) throws Exception
   {
    AppletViewer v=new AppletViewer(args[0]);
    v.frame.addWindowListener(new WindowAdapter()
     {
      public void windowClosing(WindowEvent e)
       {
        v.applet.stop();
        v.applet.destroy();
        System.exit(0);
       }
     });
    v.frame.setVisible(true);
    v.applet.start();
   }

  // AppletStub
  public boolean isActive() { return true; }
  public URL getDocumentBase() { return page; }
  public URL getCodeBase() { return codeBase; }
  public String getParameter(String name) { return params.get(name.toLowerCase()); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width,int height)
   {
    applet.setPreferredSize(new Dimension(width,height));
    frame.pack();
   }

  // AppletContext
  public void showStatus(String s) { status.setText(s); }
  public void showDocument(URL url) { showDocument(url,"_self"); }
  /**
   * Only prints a line on standard output and opens nothing, whereas a browser's AppletContext
   * shows the URL in the named target window or frame.
   */
  public void showDocument(URL url,String target) { System.out.println("showDocument "+url+" "+target); }
  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return null; }
  public Applet getApplet(String name) { return null; }
  /**
   * Gives null in this stub, whereas a browser's AppletContext returns an enumeration of the
   * page's applets, including this one.
   */
  public Enumeration<Applet> getApplets() { return null; }
  public void setStream(String key,InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}
