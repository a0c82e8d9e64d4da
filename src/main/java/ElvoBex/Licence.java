/*
 * Decides whether an applet may run by combining four checks: the current time lies inside a fixed
 * validity window, the applet's code base contains one of a built-in list of substrings, and both
 * the applet's jar and a second jar at that code base hold an entry whose first certificate
 * subject contains a fixed signer name. The constructor fills the window, the applet name and the
 * allowed list, so a Licence must be constructed before isValid is called. isValid then runs
 * isTimeValid, isCodeBaseValid and isValidJar twice, and logs each outcome to standard output.
 * isCodeBaseValid also stores the matching licencee, which isValid prints last.
 */
package ElvoBex;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 *
 * @DESCRIPTION :
 *  This little piece of java is used to validate the java signature
 *  of a downloaded applet and an eventual time-limit.
 * 
 */
public class Licence
{
     /**
      * Pairs a code-base substring with the licencee name reported when it matches; it is an inner
      * (non-static) class, so each instance needs an enclosing Licence.
      */
     public class allowedCodeBase
     {
        public String CodeBase = "";
        public String Licencee = "";
        public allowedCodeBase(String pCodeBase, String pLicencee)
        {
            this.CodeBase=pCodeBase;
            this.Licencee=pLicencee;
        }
    }
    /**
     * Compared case-insensitively as a substring of a certificate subject, not for equality.
     */
    private String _signerCN ="CN=Cevi Nv";
    private String _appletName = "";
    private String _licencee = "";
    private String _appletCodeBase = "";
    private String _appletCodeBase2 = "";
    private String _appletCodeBase3 = "";
    /**
     * Searched in index order, and the first matching entry wins.
     */
    private allowedCodeBase[] allowedCodeBases;
    private Calendar validFrom = null;
    private Calendar validUntil = null;
    private Calendar now = null;

    private void debug(String msg)
    {
        System.out.println("LicenceCheck : " + msg);
    }

    /**
     * Before validFrom gives false, from validFrom up to validUntil gives true, and at or after
     * validUntil gives false; the day count only feeds the log message.
     */
    public boolean isTimeValid()
    {
        Boolean isValid = true;
        if (now.before(validFrom))
        {
            debug("Licence not yet time-valid : " +validFrom.getTime().toString());
            isValid = false;
        }
        else
        {
            if (now.before(validUntil))
            {
               
                // Adding each calendar's zone offset turns both instants into local wall-clock
                // milliseconds, so the day difference follows local time rather than UTC.
                long endL = validUntil.getTimeInMillis() + validUntil.getTimeZone().getOffset(validUntil.getTimeInMillis());
                long startL = now.getTimeInMillis() + now.getTimeZone().getOffset(now.getTimeInMillis());
                // Integer division truncates, so 36 hours remaining reports 1 day left.
                int daySpan = (int) ((endL - startL) / (1000 * 60 * 60 * 24));
                debug("Licence is time-valid : Expirationdate is : " + validUntil.getTime().toString() + ". " +daySpan + " days left." );
                isValid = true;
            }
            else
            {
                debug("This version expired on : " + validUntil.getTime().toString());
                isValid = false;
            }
        }
        return isValid;
    }

    
    public Boolean isCodeBaseValid(String pCodeBase)
    {
     Boolean isValid = false;
     String theCodeBase=pCodeBase;
     if (theCodeBase.endsWith("/"))
     {
     theCodeBase=theCodeBase.substring(0, theCodeBase.length()-1);
     }
     for( int i=0; i< allowedCodeBases.length;i++)
     {
 
         // Only the code base is lowercased; each entry's CodeBase is compared exactly as stored.
         if(theCodeBase.toLowerCase().contains(allowedCodeBases[i].CodeBase))
         {
             isValid=true;
             // Replaces the licencee set in the constructor, so isValid reports the name of the
             // matched entry.
             _licencee= allowedCodeBases[i].Licencee;
             debug("CodeBase for the applet is correct : " +theCodeBase );
             break;
         }   
     }
     if (!isValid) {

         debug("CodeBase for the applet is *not* correct. " );
         debug("Actual codebase :  " +theCodeBase );
     }
        return isValid;
    }


    /**
     * CHeck if everything is ok in order to use the CEVI AppletLicence
     */
    public Boolean isValid(String pCodeBase, String pDocumentBase)
    {
       debug("Applet name  : " + _appletName );
       // All four checks run even after an earlier one fails, so every result gets logged.
       Boolean _isTimeValid = isTimeValid();
       Boolean _isCodeBaseValid = isCodeBaseValid(pCodeBase);

       Boolean _isValidJar = false;
       Boolean _isValidLicenceJar = false;
       // If the first jar check throws, the second never runs and both stay false.
       try
       {
         _isValidJar = isValidJar(pCodeBase,_appletName);
         _isValidLicenceJar = isValidJar(pCodeBase,"ElvoBex");
       }
       catch (Exception ex)
       {
       }

         // All four must be true; the Boolean values are unboxed for the && operator.
         Boolean theResult = _isTimeValid && _isCodeBaseValid && _isValidJar && _isValidLicenceJar;


         debug("LicenceCheck _isTimeValid " + _isTimeValid);
         debug("LicenceCheck _isCodeBaseValid " + _isCodeBaseValid);
         debug("LicenceCheck _isValidJar " + _isValidJar);
         debug("LicenceCheck _isValidLicenceJar " +_isValidLicenceJar);
         debug("LicenceCheck evaluates to " + theResult);
         debug("Licenced to  : " + _licencee);

         return theResult;

    }


    /**
     * This function will download the jar file for the applet to sign
     * in order to check out the jar files certificate;
     * files are checked one by one until one signed by the expected signer is found
     */
    public Boolean isValidJar(String pCodeBase, String pappletName ) throws IOException
    {

        Boolean isValidJar = false;
        if (isLocalHost(pCodeBase))
        {
            debug("Codebase resides on local host, will default to a valid jarfile. No signature will be checked. " +pCodeBase);
            return true;
        }
        try
        {
            // pCodeBase is joined with "/" as given, so a trailing slash yields a double slash in
            // the URL.
            String appletUrl = pCodeBase + "/"+ pappletName + ".jar";
            debug("Check jar : " +appletUrl);
            URL url = new URL("jar:" + appletUrl + "!/");
            JarURLConnection conn = (JarURLConnection) url.openConnection();
            JarFile jarfile = conn.getJarFile();
            InputStream is = jarfile.getInputStream(jarfile.getEntry(JarFile.MANIFEST_NAME));
            Manifest man = new Manifest(is);
            is.close();
            // Collects the names of manifest sections that have any attribute whose name contains
            // "-Digest".
            Set<String> signed = new HashSet<String>();
            for (Map.Entry<String, Attributes> entry : man.getEntries().entrySet())
            {
                for (Object attrkey : entry.getValue().keySet())
                {
                    if (!(attrkey instanceof Attributes.Name))
                        continue;
                    if (((Attributes.Name) attrkey).toString().indexOf("-Digest") != -1)
                    {
                        signed.add(entry.getKey());
                    }
                }
            }
            // Names of every non-directory entry visited before the loop stops.
            Set<String> entries = new HashSet<String>();
            Enumeration<JarEntry> entry = jarfile.entries();
            while (entry.hasMoreElements())
            {
                JarEntry je = entry.nextElement();

                if (je.isDirectory())
                {
                    continue;
                }
                entries.add(je.getName());
                try
                {
                    InputStream inps=null;
                    if (je != null)
                    {
                        // entry must be fully read before its certificates are available
                        inps = jarfile.getInputStream(je);
                        while (inps.skip(65536) > 0);
                        inps.close();
                        // An unsigned entry has no certificates, so this throws, and the inner
                        // catch moves on to the next entry.
                        X509Certificate x509 = (X509Certificate) je.getCertificates()[0];
                        String _subject = x509.getSubjectDN().toString();
                        if (_subject.toLowerCase().contains(_signerCN.toLowerCase()))
                        {
                            isValidJar = true;
                            debug("Signed by       : " + _subject);
                            debug("Validity Period : " + x509.getNotBefore() + " until " + x509.getNotAfter());
                            break;
                        }
                        
                    }
                }
                catch (Exception expt){}
            }
        }
        catch (IOException ex)
        {
        }
        return isValidJar;
    }

    private static boolean isLocalHost(String pCodeBase)
    {
        try
        {
            return "localhost".equalsIgnoreCase(new URL(pCodeBase).getHost());
        }
        catch (MalformedURLException ex)
        {
            return false;
        }
    }


     /**
      * now is taken here, so isTimeValid compares against construction time, not the time of the
      * call.
      */
     public Licence()
     {

        now = Calendar.getInstance();
        validFrom = Calendar.getInstance();
        validUntil = Calendar.getInstance();
       
        // set validity dates
        validFrom.set(2011, 4, 1, 0, 0,0);
        // Calendar months are zero-based, and set leaves the millisecond field taken from
        // getInstance.
        validUntil.set(2099 , 10, 31, 23, 59,59);
        

        // Overwritten by isCodeBaseValid when a code base matches.
        _licencee ="Alpha";
        // isValid checks the jar with this name alongside the licence jar.
        _appletName ="CeviNativeEidApplet";
        _appletCodeBase="docroom";
        _appletCodeBase2="routing";
        _appletCodeBase3="invoice";

        // The array size must equal the number of entries filled below, because a null slot would
        // throw in isCodeBaseValid.
        allowedCodeBases = new allowedCodeBase[12];

        allowedCodeBases[0]= new allowedCodeBase("docroom","Customer Alpha");
        allowedCodeBases[1]= new allowedCodeBase("routing","Customer Alpha");
        allowedCodeBases[2]= new allowedCodeBase("invoice","Customer Alpha");
        allowedCodeBases[3]= new allowedCodeBase("cevi","Vendor Beta");
        allowedCodeBases[4]= new allowedCodeBase("sabam","Customer Gamma");
        allowedCodeBases[5]= new allowedCodeBase("vubis","Customer Delta");
        allowedCodeBases[6]= new allowedCodeBase("csp","Customer Delta");
        allowedCodeBases[7]= new allowedCodeBase("localhost","Customer Delta");
        allowedCodeBases[8]= new allowedCodeBase("vsmart","Customer Delta");
        allowedCodeBases[9]= new allowedCodeBase("css","Customer Delta");
        allowedCodeBases[10]= new allowedCodeBase("arco","Customer Alpha");
        allowedCodeBases[11]= new allowedCodeBase("CSS","Customer Delta");
     }
}
