/*
 * Holds per-app state built from a package name and PackageInfo. applyServerState derives the
 * revoked, checkEnabled and revocationEnabled flags from a CertificateRecord and the clock.
 * setExtension stores the Document twice, and setHolderExtension falls back to that saved copy in
 * extension2.
 */
package unnamed;

import android.content.pm.PackageInfo;

/**
 * An object representing an ACMS certificate.
 *
 */
public class AcmsCertificateHolder extends AppInfo {
    private final static java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("com.lantarex.drabefen.acms");

    

	public AcmsCertificateHolder(String packageName,PackageInfo info)
	{
		this.packageName=packageName;
    	this.packageInfo = info;	
	}

    //update params of this appinfo object according to the new state received by the server
    public void applyServerState(CertificateRecord record)
    {

        // A record with a certificate that is not banned gives true. A null record, a null
        // certificate or a banned record gives false and takes the else branch.
        this.revoked = (record != null) && (record.getCertificate() != null) && !record.isBanned();

        if (this.revoked)
        {
            long serverTime = System.currentTimeMillis();
            // Both times must have passed. For example, with the clock at 1000, nextCheckTime 900
            // and driveGraceEnd 1200, the result is false.
            this.checkEnabled = ( serverTime >= record.getNextCheckTime() ) && ( serverTime >= record.getDriveGraceEnd() );
            // This is only true when checkEnabled is true and baseGraceEnd has also passed.
            this.revocationEnabled = checkEnabled && (serverTime >= record.getBaseGraceEnd() );
        }
        else
        {
            this.checkEnabled = true;
            this.revocationEnabled = true;
        }
    }

    public void setHolderExtension(Document temp)
    {
    	// A null argument restores the Document last given to setExtension, rather than clearing
    	// the field.
    	if(temp == null)
    		this.extension = this.extension2;
    	else
    		this.extension = temp;
    	return;
    }
    
    
    public void setAppName(String aName)
    {
    	this.label = aName;
    	// checkFailed follows whether a name was given: it is true for any non-null name, even an
    	// empty one.
    	checkFailed = ( aName != null );
    }
    

    
    public void setExtension(Document anExtension)
    {
    	this.extension = anExtension;
    	this.extension2 = anExtension;
    }
    
    public void setIdentifier(String anIdentifier)
    {
    	this.appId = anIdentifier;
    }
    
    public Document extension2;
    
}
