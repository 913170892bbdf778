/*
 * Keeps a registry of installed apps that answer both a launch and a terminate intent and hold a
 * given permission, checks each one's self-signed certificate through an AcmsSdk client, and
 * schedules periodic certificate checks. registerApps filters packages and hands each to
 * registerPackage, which builds an AcmsCertificateHolder and runs processCertificate. Certificates
 * that fail the date check wait in unverifiedCertificates until checkCertificates retries them.
 * Developer and application certificate objects are created on demand in two maps. Most state is
 * guarded by the instance lock, and destroy nulls the client so the guarded entry points then
 * throw code 100.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AcmsManager
{
	static final Logger logger = Logger.getLogger("com.lantarex.drabefen.acms");
	
	static final Logger clientLogger = Logger.getLogger("com.lantarex.drabefen.acmsclient");
	
    /**
     * Maps a package name to its AcmsCertificateHolder; it is a concurrent map, and
     * getRegisteredApps returns it as-is.
     */
    private Map registeredApps;
    
    /**
     * Developer certificates are keyed by fingerprint and application certificates by app id;
     * getDevCertificate and getAppCertificate create entries on demand.
     */
    Map devCertificates;
    Map appCertificates;
    /**
     * Holds holders whose certificate failed the date check, each with that certificate, until
     * checkCertificates retries them; it is a plain HashMap touched only inside the instance lock.
     */
    private final Map unverifiedCertificates;
    private String deviceId;
    private String platform;
    private boolean developerMode;
    private boolean networkAllowed;
    boolean connected; // package visible
    long queryPeriod;
    long driveGrace;
    long baseGrace;
    /**
     * Cached bundle that saveQueryPeriods stores under deviceId.
     */
    private Bundle queryPeriods;
    /**
     * Set by capNextQueryDelay and consumed by scheduleNextQuery.
     */
    boolean delayCapped; // package visible
    long nextQueryDelay; // package visible
    long nextQueryTime; // package visible
    public boolean portraitForbidden;
    private Context context;
    private Repository certificateStorage;
    /**
     * listener is the callback handed to the client; managerListener is the caller's Callback,
     * which receives added, updated, removed and timeout events.
     */
    private AcmsCallback listener;
    Callback managerListener; // package visible
    public final List trustedAppIds;
    private AcmsSdk acmsClient;
    private PackageManager packageManager;
    private ConnectivityManager connectivityManager;
    private ConnectivityReceiver connectivityReceiver;
    private PackageReceiver packageReceiver;
    private LocaleReceiver localeReceiver;
    
    
    public void checkCertificates(boolean forceCheck) throws AcmsException
    {
    	logger.info("Checking Certificates");
    	Exception exception = null;
    	// The baseline delay is five eighths of queryPeriod, taken as hours and converted to
    	// milliseconds: with the default 168 this is 5*3600*1000*168/8 = 378,000,000 ms, or 105
    	// hours. The loops below can only lower it.
    	long minDelay = 5L * 3600L * 1000L * this.queryPeriod / 8L; //We need a minimum delay between inquiries
    	
        synchronized (this)
        {
        	boolean onUpdate = false;
        	
            // A null client means destroy() has already run. It is checked before the
            // pending-certificate retry, which needs a live client through processCertificate.
            if (this.acmsClient == null)
            {
            	throw new AcmsException(100);
            }

            // Retries certificates that processCertificate earlier rejected for an expired or
            // not-yet-valid date. An entry leaves the map only once processing succeeds, and any
            // success triggers one notification round over the developer certificates.
            final Iterator iter = this.unverifiedCertificates.entrySet().iterator();
            while (iter.hasNext())
            {
                final Map.Entry entry = (Map.Entry)iter.next();
                AcmsCertificateHolder holder = (AcmsCertificateHolder)entry.getKey();
                X509Certificate cert = (X509Certificate)entry.getValue();
                if (this.processCertificate(holder, cert))
                {
                    iter.remove();
                    onUpdate = true;
                }
            }
            
            if(onUpdate)
	        {
        		Iterator itr = devCertificates.values().iterator();
        		while(itr.hasNext())
        		{
        			((DeveloperCertificate)itr.next()).notifyApps();
        		}
	        }
            
            // One timestamp is used for every delay below, so all certificates are measured
            // against the same moment.
            long currentTime = System.currentTimeMillis();
        
   	        // Each loop has its own catch, so a failure among developer certificates still lets
   	        // application certificates be checked; the error is held and rethrown only after
   	        // scheduling.
   	        try
   	        {
   	        	if(developerMode)
   	        	{
   	        		logger.info("Checking Developer Certificates");
   	        		Iterator itr = devCertificates.values().iterator();
   	        		while(itr.hasNext())
   	        		{
   	        			DeveloperCertificate cert = (DeveloperCertificate)itr.next();
   	        			cert.check(forceCheck);
   	        			// Only a positive delay shorter than the current minimum counts, so a due
   	        			// or overdue check (delay <= 0) never shrinks the schedule.
   	        			long delay = (cert.getNextCheckTime() - currentTime);
   	        			if((delay > 0) && (delay < minDelay))
   	        				minDelay = delay;
   	        		}
   	        	}
   	        }
   	        catch(Exception ex)
   	        {
   	        	exception = ex;
   	        }
   	        
   	        try
   	        {
   	        	logger.info("Checking Application Certificates");
   				Iterator itr = appCertificates.values().iterator();
   				while(itr.hasNext())
   				{
   					ApplicationCertificate cert = (ApplicationCertificate)itr.next();
   					cert.checkCertificate(forceCheck);
   					// The next check time wins if it is in range; otherwise the drive grace end is
   					// tried, and failing that the base grace end. Example: with minDelay at 105 h,
   					// a next check 200 h away and a drive grace end 10 h away, minDelay becomes 10
   					// h.
   					long delay = (cert.getNextCheckTime() - currentTime);
					if((delay > 0) && (delay < minDelay))
   	        			minDelay = delay;
					else
					{
						delay = (cert.getDriveGraceEnd() - currentTime);
						if(delay > 0 && delay < minDelay)
							minDelay = delay;
						else
						{
							delay = (cert.getBaseGraceEnd() - currentTime);
							if(delay > 0 && delay < minDelay)
								minDelay = delay;
						}
					}
	        			
					// The next query time is compared on its own after the cascade, so it can
					// lower minDelay whichever branch above applied.
					delay = (cert.getNextQueryTime() - currentTime);
					if((delay > 0) && (delay < minDelay))
   	        			minDelay = delay;
   				}
   	        }
   	        catch(Exception ex)
   	        {
   	        	exception = ex;
   	        	logger.log(Level.SEVERE,"Exception occurred while checking application certificates",ex);
   	        }
        }
        
        // Runs outside the lock and even when a loop failed, so a failing check still leaves a
        // next query scheduled before code 1 is thrown.
        scheduleNextQuery(minDelay);
   		
   		if(exception != null)
   		{
   			throw new AcmsException(1);
   		}
    }

    synchronized Map getRegisteredApps() {
        return this.registeredApps;
    }
    
    /**
     * Takes effect on the next registerApps call, which then skips apps whose activity orientation
     * isPortrait accepts.
     */
    public void setPortraitForbidden(final boolean forbidden) {
    	logger.info("portrait orientation forbidden flag is " + forbidden);
        this.portraitForbidden = forbidden;
    }
    
    AcmsCallback getCallback()
    {
    	return listener;
    }
    
    /**
     * Follows the same two-loop structure as checkCertificates but only asks each certificate to
     * notify its apps, with no checking or rescheduling. Developer certificates are included only
     * in developer mode, and any failure surfaces as code 1 after both loops have run.
     */
    public void updateApplications() throws AcmsException
    {
    	logger.info("Updating Applications");
    	Exception exception = null;
    	
        synchronized (this)
        {                
   	        if (this.acmsClient == null)
            {
            	throw new AcmsException(100);
            }          
   	        
   	        try
   	        {
   	        	if(developerMode)
   	        	{
   	        		logger.info("Checking Developer Certificates");
   	        		Iterator itr = devCertificates.values().iterator();
   	        		while(itr.hasNext())
   	        		{
   	        			DeveloperCertificate cert = (DeveloperCertificate)itr.next();
   	        			cert.notifyApps();
   	        		}
   	        	}
   	        }
   	        catch(Exception ex)
   	        {
   	        	exception = ex;
   	        }
   	        
   	        try
   	        {
   	        	logger.info("Checking Application Certificates");
   				Iterator itr = appCertificates.values().iterator();
   				while(itr.hasNext())
   				{
   					ApplicationCertificate cert = (ApplicationCertificate)itr.next();
   					cert.notifyApps();
   				}
   	        }
   	        catch(Exception ex)
   	        {
   	        	exception = ex;
   	        	logger.log(Level.SEVERE,"Exception occurred while checking application certificates",ex);
   	        }
        }
   		
   		if(exception != null)
   		{
   			throw new AcmsException(1);
   		}
    }
    
    /**
     * Registers one package under the lock and reports the outcome to managerListener outside it.
     * A certificate whose dates fail is parked for retry, and a package with no certificate is
     * still registered. When isNew is true no callback is made.
     */
    private void registerPackage(PackageInfo info, boolean isNew)
		throws AcmsException
	{
        boolean update = false;
        final AcmsCertificateHolder holder;
	    synchronized (this)
	    {
	        final String packageName = info.packageName;
	        logger.info("Registering " + packageName);
	        
	        String appId = AcmsAppId.getAppId(info);
	        if (appId != null)
	        {
	            logger.info("ACMSId calculated (by dynamic generation) as " + appId);
	        }
	        
	        final X509Certificate cert = AcmsAppId.getCertificate(info);
	        holder = new AcmsCertificateHolder(appId, info);
	        if (cert != null)
	        {
	            if (!this.processCertificate(holder, cert))
	            {
	                this.unverifiedCertificates.put(holder, cert);
	            }
	        }
	        else
	        {
	            logger.info(packageName + " doesn't come with a self signed certificate");
	        }
	       
	        // Registering a package again replaces its holder; a non-null previous value makes the
	        // callback onUpdated instead of onAdded.
	        if (registeredApps.put(info.packageName, holder) != null)
	        {
	        	update = true;
	        }
	    }
	    
	    if(managerListener != null && !isNew)
	    {
	        if(update)
	        {
	        	managerListener.onUpdated(holder);
	        }
	        else
	        {
	        	managerListener.onAdded(holder);
	        }
	    }
	}
    
    /**
     * Three orientation values count as portrait; every other value returns false.
     */
    private boolean isPortrait(final ActivityInfo info) {
        final int screenOrientation = info.screenOrientation;
        return screenOrientation == 1 || screenOrientation == 9 || screenOrientation == 7;
    }
    
    /**
     * Returns true once the certificate has been handled, including when no matching XML extension
     * was found, so such a certificate is never retried. It returns false only when checkValidity
     * throws an expired or not-yet-valid exception; other AcmsExceptions from the client
     * propagate.
     */
    private synchronized boolean processCertificate(final AcmsCertificateHolder holder, final X509Certificate cert) throws AcmsException
    {
        boolean processed = false;
        
        // The holder's getPackageName result acts as the app id: the probe compares against it,
        // and it keys the application certificate.
        final String appId = holder.getPackageName();
        final String packageName = holder.getPackageInfo().packageName;
        try
        {
        	Document extension = probeSelfSignedCertificate(appId, packageName, cert);
            if (extension != null)
            {
                // A non-null fingerprint marks a development certificate. Only that kind goes
                // through checkValidity here, and its devCertificates entry is created if absent.
                final String name = this.acmsClient.getCertificateFingerprint(cert);
                if (name != null)
                {
                    cert.checkValidity();
                    logger.info(packageName + " comes with a valid self signed development certificate " + name);
                    this.getDevCertificate(name);
                }
                else
                {
                    logger.info(packageName + " comes with a valid self signed application certificate");
                }
                updateCertificate(holder, cert, extension);
                // An extension carrying the ACMS item links a non-development holder to the
                // application certificate for that id, which holders with the same id share.
                // Without the item the holder gets a null server state.
                if (extension.hasItemWithKey("ACMS"))
                {
                    if (name == null)
                    {
                        logger.info(packageName + " xml extension points to entities, with application certificate " + appId);
                        ApplicationCertificate appCert = this.getAppCertificate(appId);
                        holder.applyServerState(appCert);
                    }
                    else
                    {
                    	logger.warning(packageName + " comes with an application development certificate using the ACMS entity");
                    }
                }
                else
                {
                    logger.info(packageName + " found XML extension with no entities");
                    holder.applyServerState(null);
                }
            }
            else
            {
                logger.info(packageName + " app ID could not be verified");
            }
        	
            // Also reached when the probe returned null, so an app id that could not be verified
            // still counts as processed.
            processed = true;
        }
        catch (CertificateExpiredException ex)
        {
            logger.info(packageName + " comes with an expired self-signed certificate, treating as DrabeFen aware");
        }
        catch (CertificateNotYetValidException ex2)
        {
            logger.info(packageName + " comes with a not yet valid self signed certificate, treating as DrabeFen aware");
        }
        
        return processed;
    }
    
    /**
     * Copies the encoded certificate, the fingerprint and the parsed extension onto the holder,
     * then clears its holder extension. An encoding failure stores null bytes instead of aborting.
     * The fingerprint lookup repeats the one in processCertificate, and getDevCertificate then
     * returns the existing entry.
     */
    public void updateCertificate(AcmsCertificateHolder holder, X509Certificate cert,
            Document xmlExt) throws AcmsException
    {
    	String packageName = holder.getPackageInfo().packageName;
    	
    	logger.info("Updating certificate for " + packageName);
    	
    	try 
    	{
    		holder.setCertificateBytes(cert.getEncoded());
		} 
		catch (CertificateEncodingException e) 
		{
			logger.info("Could not pass certificate bytes of the application");
			holder.setCertificateBytes(null);
		}
    	
    	String appName = this.acmsClient.getCertificateFingerprint(cert);
    	holder.setAppName(appName);
        
    	if (appName != null)
        {
    		logger.info(packageName + " comes with development certificate " + appName);
            getDevCertificate(appName);
        }
        
        holder.setExtension(xmlExt);        
        holder.setHolderExtension(null);
    }
    
    /**
     * With a null or empty packageName, every qualifying installed package is registered and
     * per-package failures are only logged. With a name, only that package is considered and
     * failures throw: 101 when its package info is missing, 102 when registration fails or the
     * package does not qualify.
     */
    public void registerApps(String packageName, boolean isNew)
            throws AcmsException
        {
    	
            // Not synchronized as a whole; the lock is taken per package inside registerPackage.
            if (this.acmsClient == null)
            {
                throw new AcmsException(100);
            }
            
            boolean registerAll = (packageName == null || packageName.length() == 0);
            
            final Intent launchIntent = new Intent("com.drabefen.android.app.LAUNCH");
            launchIntent.addCategory("android.intent.category.DEFAULT");
            final Intent terminateIntent = new Intent("com.drabefen.android.app.TERMINATE");
            terminateIntent.addCategory("android.intent.category.DEFAULT");
            
            // Keyed by package name, so a package with several matching activities keeps only the
            // last one seen, or the first one in single-package mode because of the break.
            Map<String,ResolveInfo> launchApps = new ConcurrentHashMap<String, ResolveInfo>();                
            for(ResolveInfo info : packageManager.queryIntentActivities(launchIntent, 0))
            {
            	if(registerAll || info.activityInfo.packageName.equals(packageName))
            	{
            		launchApps.put(info.activityInfo.packageName, info); //Map to get the ResolveInfo if possible
            		if(!registerAll) break;
            	}
            }
            
            Map<String,ResolveInfo> terminateApps = new ConcurrentHashMap<String, ResolveInfo>();
            for(ResolveInfo info : packageManager.queryIntentActivities(terminateIntent, 0))
            {
            	// A package qualifies only if it answers both LAUNCH and TERMINATE and also holds
            	// the DrabeFen access permission.
            	if(launchApps.get(info.activityInfo.packageName) != null) //If it has a launch and terminate intents
            	{
            		logger.info(info.activityInfo.packageName + " has Launch & Terminate");
            		if(packageManager.checkPermission("com.drabefen.android.service.ACCESS_PERMISSION",info.activityInfo.packageName) == PackageManager.PERMISSION_GRANTED)
            		{
            			logger.info(info.activityInfo.packageName + " also has permission");
            			terminateApps.put(info.activityInfo.packageName, info); //Then if it also has permission register it
            		}
            		else
            		{
            			logger.info(info.activityInfo.packageName + " does not have permission");
            		}
            	}
            }
            
            Collection <ResolveInfo> appCollection = terminateApps.values();
            Iterator<ResolveInfo> itr2 = appCollection.iterator();
            
            while(itr2.hasNext())
            {
            	ResolveInfo info = itr2.next();
            	
            	// A skipped app is neither registered nor reported, but in single-package mode it
            	// still leaves terminateApps non-empty.
            	if(portraitForbidden && isPortrait(info.activityInfo))
            	{
            		logger.info(info.activityInfo.packageName + " doesn't support landscape orientation, ignore it");
            		continue;
            	}
            	
            	PackageInfo fullInfo;
            	try
				{
	                // The GET_ flags are distinct bits, so adding them gives the same mask as
	                // OR-ing them.
	                fullInfo = this.packageManager.getPackageInfo(info.activityInfo.packageName,PackageManager.GET_ACTIVITIES + PackageManager.GET_RECEIVERS + PackageManager.GET_SERVICES + PackageManager.GET_PROVIDERS + PackageManager.GET_INSTRUMENTATION + PackageManager.GET_SIGNATURES + PackageManager.GET_GIDS + PackageManager.GET_PERMISSIONS + PackageManager.GET_CONFIGURATIONS);
				} 
                catch (PackageManager.NameNotFoundException e) 
                {
                	logger.severe("No PackageInfo for " + info.activityInfo.packageName);
                	if(!registerAll)
                	{
                		throw new AcmsException(101);
                	}
                	continue;
				}
                
                try
				{
					this.registerPackage(fullInfo, isNew);
				} 
                catch (AcmsException e) 
                {
					logger.severe("DrabeFen Manager rejected package " + fullInfo.packageName);
					if(!registerAll)
	            	{
                		throw new AcmsException(102);
	            	}
				}
            }
            
            if(!registerAll)
            {
            	if(terminateApps.size() == 0)
            	{
            		throw new AcmsException(102);
            	}
            	else 
            	{
            		logger.info("Package " + packageName + " registered successfuly");
            	}
            }
            else
            {
            	// After a full scan, each stored certificate name found in neither devCertificates
            	// nor appCertificates is treated as unused.
            	String[] certificateNameList = this.certificateStorage.getNames();
            	if(certificateNameList != null)
            	{
            		for(String certificateName:certificateNameList)
            		{
            			if(devCertificates.get(certificateName) == null && appCertificates.get(certificateName) == null)
            			{
            				logger.info("Removing unused certificate " + certificateName);
            				certificateStorage.hasEntry(certificateName);
            			}
            		}
            	}
            }
        }
    
    /**
     * Only a change of mode does anything. Entering developer mode runs a non-forced check on
     * every known developer certificate. Leaving it removes each one's certificate and notifies
     * its apps, while the entries stay in devCertificates.
     */
    public void setDeveloperMode(final boolean developmentMode) throws AcmsException
    {
        if (this.acmsClient == null)
        {
            throw new AcmsException(100);
        }
        
        logger.info("Now acting as a " + (developmentMode ? "development" : "regular") + " device");
        if (developmentMode != this.developerMode)
        {
            this.developerMode = developmentMode;
            final Iterator itr = this.devCertificates.values().iterator();
            if (this.developerMode)
            {
                logger.info("Developement mode granted, checking developer certificates");
                while (itr.hasNext())
                {
                    ((DeveloperCertificate)itr.next()).check(false);
                }
            }
            else
            {
                logger.info("Developement mode revoked, invalidating developer certificates");
                while (itr.hasNext())
                {
                	DeveloperCertificate cert = (DeveloperCertificate)itr.next();
                	cert.removeCertificateQuietly();
                	cert.notifyApps();
                }
            }
        }
    }

    public byte[] getRemoteCertificate(final String appName) throws AcmsException
    {
        return this.acmsClient.getCertificateBytes(appName);
    }
    
    /**
     * Returns the parsed extension only when its title equals appId, or when the package name
     * hashes into trustedAppIds and the app is a system app that has not been updated. Every other
     * outcome, including any parse exception, returns null.
     */
    private Document probeSelfSignedCertificate(final String appId, final String packageName, final X509Certificate cert) throws AcmsException
    {
        logger.info("Probing self signed certificate for XML extension");
        final byte[] ext = this.acmsClient.encodeCertificate(cert);
        if (ext != null)
        {
            try
            {
                final Document xmlExt = new CertificateXmlParser(ext);
                final String executableFile = xmlExt.title;
                if (executableFile != null)
                {
                    // isSystemApp is consulted only after isTrustedAppId passes, because &&
                    // short-circuits.
                    if (executableFile.equals(appId) || (this.isTrustedAppId(packageName) && this.isSystemApp(packageName)))
                    {
                        return xmlExt;
                    }
                    AcmsManager.logger.warning("Self-signed certificate appIdentifier does not match runtime appID");
                }
                else
                {
                    logger.info("Self-signed certificate does not contain an appIdentifier");
                }
            }
            catch (Exception ex)
            {
                logger.info("Self signed certificate contains an invalid xml extension");
            }
        }
        else
        {
            logger.info("Self signed certificate doesn't come with a self signed certificate providing the xml extension");
        }
        return null;
    }

    /**
     * Each call returns a new AppInfo wrapper around the registered holder; an unknown package
     * gives code 5.
     */
    public synchronized AppProfile getApplication(String packagename) throws AcmsException
    {
    	 if(this.acmsClient == null)
         {
         	throw new AcmsException(100);
         }
    	 
    	 AcmsCertificateHolder holder = (AcmsCertificateHolder) registeredApps.get(packagename);
    	 
    	 if(holder == null)
    	 {
    		 logger.info(packagename + " does not refer to a DrabeFen aware application");
    		 throw new AcmsException(5);
    	 }
    	 else
    	 {
    		 logger.info("getApplication succeeded for " + packagename);
    		 return new AppInfo(holder);
    	 }
    }
    
    /**
     * Assembles four bytes into an int in the requested order. For bytes 01 02 03 04, big-endian
     * gives 0x01020304 and little-endian gives 0x04030201. Each byte is masked with 0xff first so
     * a negative byte cannot sign-extend over the others.
     */
    private static int readInt(byte[] buffer, int offset, ByteOrder byteOrder)
	{
		int i,ch1,ch2,ch3,ch4;
		
		if (offset < buffer.length + 4) 
		{
			if(byteOrder == ByteOrder.BIG_ENDIAN)
			{
				ch1 = (buffer[offset++] & 0xff) << 24;
				ch2 = (buffer[offset++] & 0xff) << 16;
				ch3 = (buffer[offset++] & 0xff) << 8;
				ch4 = (buffer[offset++] & 0xff) << 0;
			}
			else
			{
				ch1 = (buffer[offset++] & 0xff) << 0;
				ch2 = (buffer[offset++] & 0xff) << 8;
				ch3 = (buffer[offset++] & 0xff) << 16;
				ch4 = (buffer[offset++] & 0xff) << 24;
			}
			
			i = (ch1 | ch2 | ch3 | ch4);
		}
		else
		{
			i = 0;
		}

		return i;
	}

	/**
	 * Combines two readInt results into one long. The low half is masked with 0xFFFFFFFFL because
	 * widening an int sign-extends it: a low word of -1 would otherwise set all 64 bits. For
	 * little-endian, the int at offset+4 is the high half.
	 */
	private static long readLong(byte[] buffer, int offset, ByteOrder byteOrder)
	{
		long result, high, low;

		if (offset < buffer.length + 8) 
		{
			if(byteOrder == ByteOrder.BIG_ENDIAN)
			{
				high = readInt(buffer, offset, byteOrder);
				low = readInt(buffer, offset + 4, byteOrder);
				result = ((high) << 32) | (low & 0xFFFFFFFFL);
			}
			else
			{
				high = readInt(buffer, offset + 4, byteOrder);
				low = readInt(buffer, offset, byteOrder);
				result = ((high) << 32) | (low & 0xFFFFFFFFL);
			}
		}
		else
		{
			result = 0;
		}

		return result;
	}
	
	/**
	 * Produces the hex SHA-256 digest of the UTF-8 bytes. BigInteger with signum 1 keeps the value
	 * non-negative, and %064x pads with leading zeros, so a non-null result is 64 lowercase hex
	 * characters. Returns null if the digest or encoding is unavailable.
	 */
	private String sha256Hex(final String plaintext) {
		try {
			final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			messageDigest.update(plaintext.getBytes("UTF-8"));
			final byte[] digest = messageDigest.digest();
			return String.format("%064x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (UnsupportedEncodingException e2) {
			return null;
		}
	}
	
	// Builds a name-based UUID of the given version from a digest
	private static UUID buildUuid(final byte[] array, final int version) {
		// Reads the first 16 digest bytes as two big-endian longs. The msb mask clears bits 12 to
		// 15, and the version is ORed in there, e.g. 5 for a SHA-1 name UUID. The lsb mask clears
		// the top two bits and then the top one is set, giving the RFC 4122 variant.
		final long mostSignificantBits = readLong(array, 0, ByteOrder.BIG_ENDIAN);
		final long leastSignificantBits = readLong(array, 8, ByteOrder.BIG_ENDIAN);
		return new UUID((mostSignificantBits & 0xFFFFFFFFFFFF0FFFL) | (long) version << 12, (leastSignificantBits & 0x3FFFFFFFFFFFFFFFL) | 0x8000000000000000L);
	}
	
	/**
	 * A missing algorithm becomes an AssertionError because every Java platform implementation
	 * must provide SHA-1.
	 */
	private static UUID sha1Uuid(byte[] buffer)
	{
		try {
			final MessageDigest instance = MessageDigest.getInstance("SHA-1");
			instance.update(buffer);
            return buildUuid(instance.digest(), 5);
		} catch (NoSuchAlgorithmException ex) {
			throw new AssertionError((Object)ex);
		}
	}
	
	/**
	 * trustedAppIds holds SHA-256 hex digests and is compared against the hash of the given
	 * string; a null digest means not trusted.
	 */
	private boolean isTrustedAppId(final String s) {
        final String sha256Hex = this.sha256Hex(s);
        return sha256Hex != null && this.trustedAppIds.contains(sha256Hex);
    }
    
    /**
     * True only when the system flag is set and the updated-system flag is clear, so a system app
     * that received an update counts as non-system. Any failure to look up the package gives
     * false.
     */
    private boolean isSystemApp(final String packageName) {
        boolean result = true;
        try {
            final ApplicationInfo applicationInfo = this.packageManager.getApplicationInfo(packageName, 0);
            final boolean isSystem = (applicationInfo.flags & 0x1) != 0x0;
            final boolean isUpdatedSystem = (applicationInfo.flags & 0x80) != 0x0;
            if (!isSystem || isUpdatedSystem) {
                result = false;
            }
            return result;
        }
        catch (PackageManager.NameNotFoundException ex) {
            logger.warning("Failed to verify whether " + packageName + " is a system app");
            return false;
        }
        catch (Throwable t) {
            return false;
        }
    }
    
    /**
     * Order matters here. The maps and the callback exist before the client is created with that
     * callback, and a failure in any of the four client steps leaves the constructor before any
     * receiver is registered. After that the three receivers are registered, the device id is
     * derived, and the stored query periods are loaded or created.
     */
    public AcmsManager(final Context context, final Repository certificateStorage, final Callback listener, final String serverUrl, final String rootCertificate, final List trustedAppIds, final String commonName) throws AcmsException
    {
    	this.registeredApps = new ConcurrentHashMap();
        this.devCertificates = new ConcurrentHashMap();
        this.appCertificates = new ConcurrentHashMap();
        this.unverifiedCertificates = new HashMap();
        this.deviceId = null;
        this.platform = "Native";
        this.developerMode = false;
        this.networkAllowed = false;
        this.connected = this.isNetworkConnected();
        // These defaults hold until a stored bundle overrides them; scheduleNextQuery logs
        // queryPeriod as hours.
        this.queryPeriod = 168L;
        this.driveGrace = 720L;
        this.baseGrace = 2160L;
        this.delayCapped = false;
        this.nextQueryDelay = 0L;
        this.nextQueryTime = 0L;
        this.portraitForbidden = false;
        this.context = context;
        this.certificateStorage = certificateStorage;
        this.listener = new AcmsCallback(this);
        this.managerListener = listener;
        // The list is copied, so later changes to the caller's list have no effect.
        this.trustedAppIds = new ArrayList(trustedAppIds);
        if (this.certificateStorage == null) {
            logger.warning("No access to the CertificateStorageProvider, can't store certificates status");
        }
        try {
            this.acmsClient = AcmsSdkFactory.create(this.listener);
        }
        catch (AcmsException ex) {
            logger.severe("Failed to create the ACMS Client");
            throw ex;
        }
        // Each of the next three calls passes one constructor argument to the client and rethrows
        // any failure after logging.
        try {
            this.acmsClient.removeApplication(rootCertificate);
        }
        catch (AcmsException ex2) {
            logger.severe("Failed to set the root certificate");
            throw ex2;
        }
        try {
            this.acmsClient.revokeCertificate(serverUrl);
        }
        catch (AcmsException ex3) {
            logger.severe("Failed to set the ACMS server URL");
            throw ex3;
        }
        try {
            this.acmsClient.deleteApplication(commonName);
        }
        catch (AcmsException ex4) {
            logger.severe("Failed to set the ACMS Common Name");
            throw ex4;
        }
        this.packageManager = this.context.getPackageManager();
        this.connectivityManager = (ConnectivityManager)this.context.getSystemService("connectivity");
        if (this.connectivityManager == null) {
            logger.warning("No access to the CONNECTIVITY_SERVICE, can't determine network connectivity");
        }
        final IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        this.connectivityReceiver = new ConnectivityReceiver(this);
        this.context.registerReceiver(this.connectivityReceiver, intentFilter);
        final IntentFilter intentFilter2 = new IntentFilter("android.intent.action.PACKAGE_REMOVED");
        intentFilter2.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter2.addDataScheme("package");
        this.packageReceiver = new PackageReceiver(this);
        this.context.registerReceiver(this.packageReceiver, intentFilter2);
        final IntentFilter intentFilter3 = new IntentFilter("android.intent.action.LOCALE_CHANGED");
        this.localeReceiver = new LocaleReceiver(this);
        this.context.registerReceiver(this.localeReceiver, intentFilter3);
        logger.warning("ACMS retrieving the ANDROID_ID");
        // Falls back to Build.SERIAL when the secure setting is null or empty. The raw value is
        // then replaced by the string form of a version 5 UUID built from its SHA-1, so only the
        // derived id is kept and logged.
        this.deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        if (this.deviceId == null || this.deviceId.equals("")) {
            logger.warning("ACMS defaulting to serial number");
            this.deviceId = Build.SERIAL;
        }
        this.deviceId = sha1Uuid(this.deviceId.getBytes()).toString();
        logger.warning("ACMS using DEVICE ID " + this.deviceId);
        // The derived device id also keys the stored query-period bundle; when no bundle exists, a
        // new one is created and saved with the defaults.
        this.queryPeriods = this.certificateStorage.getBundle(this.deviceId);
        if (this.queryPeriods != null) {
            this.loadQueryPeriods(this.queryPeriods);
        }
        else {
            this.queryPeriods = new Bundle();
            this.saveQueryPeriods();
        }
    }
	
	/**
	 * Acts only on a change. Newly allowing network use while connected forces a full check, and
	 * any AcmsException from that check propagates to the caller.
	 */
	public void setNetworkAllowed(final boolean networkAllowed) throws AcmsException {
        if (this.acmsClient == null) {
            throw new AcmsException(100);
        }
        logger.info(new StringBuilder().append("Now ").append(networkAllowed ? "authorised" : "forbidden").append(" to connect to the ACMS server").toString());
        if (networkAllowed != this.networkAllowed) {
            this.networkAllowed = networkAllowed;
            if (this.networkAllowed && this.isNetworkConnected()) {
                logger.info("Forcing online check of certificates");
                this.checkCertificates(true);
            }
        }
    }

	AcmsSdk getAcmsClient() throws AcmsException
	{
		if(acmsClient == null)
		{
			throw new AcmsException(100);
		}
		
		return acmsClient;
	}
	
	Repository getCertificateStorage()
	{
		return certificateStorage;
	}
	
	boolean isNetworkAllowed()
	{
		return networkAllowed;
	}
	
	Callback getManagerListener()
	{
		return managerListener;
	}
	
	String getDeviceId()
	{
		return deviceId;
	}
	
	String getPlatform()
	{
		return platform;
	}
	
	long getQueryPeriod()
	{
		return queryPeriod;
	}
	
	long getBaseGrace()
	{
		return baseGrace;
	}
	
	long getDriveGrace()
	{
		return driveGrace;
	}
	
	// The next scheduled delay will be capped at 30 minutes
	void capNextQueryDelay()
	{
		// The flag stays set until scheduleNextQuery receives a delay above 30 minutes; a shorter
		// delay leaves it pending for a later call.
		delayCapped = true;
	}
	
	 /**
	  * Get-or-create by id: a new ApplicationCertificate receives this manager and is stored, so
	  * later holders with the same id share it.
	  */
	 private ApplicationCertificate getAppCertificate(String appName)
	 {
		 ApplicationCertificate cert = (ApplicationCertificate) appCertificates.get(appName);
		 if(cert == null)
		 {
			 cert = new ApplicationCertificate(appName,this);
			 appCertificates.put(appName, cert);
		 }
		 return cert;
	 }
	 
	 /**
	  * Get-or-create keyed by fingerprint, so repeated calls for one development certificate
	  * return the same DeveloperCertificate.
	  */
	 private DeveloperCertificate getDevCertificate(final String fingerprint)
	    {
	        DeveloperCertificate dc = (DeveloperCertificate) devCertificates.get(fingerprint);
	        if(dc == null)
	        {
	        	dc = new DeveloperCertificate(fingerprint,this);
	        	devCertificates.put(fingerprint, dc);
	        }
	        return dc;
	    }
	 
	 /**
	  * Reports connected when there is no ConnectivityManager and not connected when there is no
	  * active network; otherwise it returns the network's connected-or-connecting state.
	  */
	 final boolean isNetworkConnected()
	 {
		 boolean connected = true; //Assume so if we don't have a Connectivity manager
		 if(connectivityManager != null)
		 {
			 NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			 if(networkInfo != null)
			 {
				 connected = networkInfo.isConnectedOrConnecting();
			 }
			 else
			 {
				 connected = false;
			 }
		 }
		 return connected;
	 }

	 /**
	  * Writes the three periods into the cached bundle and stores it under the device id; if the
	  * bundle is null it only logs.
	  */
	 synchronized void saveQueryPeriods() {
		logger.info("Updating query periods");
		
		if ( this.queryPeriods == null ) {
			logger.info("No query periods");
		}
		else {
			this.queryPeriods.putLong("QueryPeriod",this.queryPeriod);
			this.queryPeriods.putLong("DriveGrace",this.driveGrace);
			this.queryPeriods.putLong("BaseGrace",this.baseGrace);
			this.certificateStorage.putBundle(this.deviceId,this.queryPeriods);
		}
		
	}
	
	 
	 /**
	  * When capped, a delay above 1,800,000 ms (30 minutes) is replaced by that value and the flag
	  * is cleared. A 105-hour delay becomes 30 minutes, while a 10-minute delay passes unchanged
	  * and leaves the flag set.
	  */
	 public void scheduleNextQuery(long delay)
	 {
		 synchronized(this)
		 {
			 if (this.delayCapped && delay > 1000L * 60L * 30L) {
				 this.delayCapped = false;
				 delay = 1000L * 60L * 30L;
			 }
			 
			 this.nextQueryDelay = delay;
			 // Records the moment of scheduling, not the current time plus the delay.
			 this.nextQueryTime = System.currentTimeMillis();
		 }
		 
		
		 // The listener runs outside the lock, and any exception it throws is logged rather than
		 // passed on.
		 if(this.managerListener != null)
		 {
			 try
			 {
				 logger.info("Updating next query delay: " + Long.toString(delay/1000L) + "s (Current query period:" + Long.toString(this.queryPeriod) + "h)");
				 this.managerListener.onTimeout(delay);
			 }
			 catch(Exception ex)
			 {
				 logger.severe("DrabeFenManagerListener failed with exception " + ex.toString());
			 }
		 }
	 }
	 
	 /**
	  * Bundle.getLong yields 0 for a missing key. If driveGrace exceeds baseGrace, the two stored
	  * values are swapped and written back, so 2160 and 720 become 720 and 2160.
	  */
	 synchronized void loadQueryPeriods(final Bundle queryPeriods) {
	        logger.info("Retrieving query periods");
	        this.queryPeriod = queryPeriods.getLong("QueryPeriod");
	        this.driveGrace = queryPeriods.getLong("DriveGrace");
	        this.baseGrace = queryPeriods.getLong("BaseGrace");
	        if (this.driveGrace > this.baseGrace) //Swap drive grace and base grace if stored the wrong way round
	        {
	        	this.driveGrace = queryPeriods.getLong("BaseGrace");
		   		this.baseGrace = queryPeriods.getLong("DriveGrace");
		   		this.saveQueryPeriods();
	        }
	    }

	 /**
	  * Builds a new list of fresh AppInfo wrappers, one per registered app, so callers can change
	  * the list without touching the registry.
	  */
	 public synchronized List getApplications() throws AcmsException
	 {
			if(this.acmsClient == null)
	        {
	        	throw new AcmsException(100);
	        }
	        
	        List list = new ArrayList(this.registeredApps.size());
	        final Iterator itr = this.registeredApps.values().iterator();
	        while (itr.hasNext())
	        {
	            list.add(new AppInfo((AcmsCertificateHolder)itr.next()));
	        }
	        return list;
	 }

	 /**
	  * Receivers are unregistered and the client is nulled under the lock, so guarded methods see
	  * null and throw 100. reset then runs on a local copy after the lock is released. A second
	  * call finds every field null and only logs.
	  */
	 public void destroy() {
	        logger.info("Destroying the DrabeFenAppManager");
	        AcmsSdk acmsClient2;
	        synchronized (this) {
	            acmsClient2 = this.acmsClient;
	            if (this.connectivityReceiver != null) {
	                this.context.unregisterReceiver(this.connectivityReceiver);
	            }
	            if (this.packageReceiver != null) {
	                this.context.unregisterReceiver(this.packageReceiver);
	            }
	            if (this.localeReceiver != null) {
	                this.context.unregisterReceiver(this.localeReceiver);
	            }
	            this.packageReceiver = null;
	            this.connectivityReceiver = null;
	            this.localeReceiver = null;
	            this.acmsClient = null;
	        }
	        if (acmsClient2 != null) {
	        	acmsClient2.reset();
	        }
	    }

	 /**
	  * Throws 100 after destroy and 101 for an unknown package. onRemoved runs outside the lock
	  * and is skipped when postMuted is true.
	  */
	 public void unregisterApp(String packageName, boolean postMuted) throws AcmsException
	    {
			AcmsCertificateHolder certificateHolder;
	        synchronized (this)
	        {
	    	   logger.info("Unregistering " + packageName);
	    		 
	           if(this.acmsClient == null)
	           {
	           	throw new AcmsException(100);
	           }
	           
	           certificateHolder = (AcmsCertificateHolder) registeredApps.get(packageName);
	           if(certificateHolder == null)
	           {
	           	throw new AcmsException(101);
	           }
	           else
	           {
	        	   // Application certificates are keyed by the holder's getPackageName value, the
	        	   // same key processCertificate used.
	        	   ApplicationCertificate appCert = (ApplicationCertificate) appCertificates.get(certificateHolder.getPackageName());
	        	   if(appCert != null)
	        	   {
	        		 logger.info("Removing certificate for uninstalled app " + packageName + "(" + certificateHolder.getPackageName()+ ")");
	        	     appCert.removeCertificateQuietly();
		   		 	 appCertificates.remove(certificateHolder.getPackageName());
	        	   }
	        	   
	        		registeredApps.remove(packageName);
	        		// Also drops any certificate still waiting for a date retry, so
	        		// checkCertificates will not process a removed app.
	        		unverifiedCertificates.remove(certificateHolder);
	        		
	        		if(certificateHolder.isValid())
		        	{
		        		// The developer certificate is keyed by the label and may be shared, so it
		        		// is cleared only when no other registered holder carries the same label.
		        		final String killedAppId = certificateHolder.getLabel();
		        		boolean stillUsed = false;
			            final Iterator itr = registeredApps.values().iterator();
			            while (!stillUsed && itr.hasNext())
			            {
			                final String appId = ((AcmsCertificateHolder)itr.next()).getLabel();
			                if (appId != null && appId.equals(killedAppId))
			                {
			                	stillUsed = true;
			                }
			            }
			            
			            if (!stillUsed)
			            {
			            	DeveloperCertificate devCert = (DeveloperCertificate) devCertificates.get(killedAppId);
			            	if (devCert != null)
	            			{
			            		 logger.info("Clearing developer certificate for uninstalled app " + packageName + "(" + certificateHolder.getPackageName()+ ")");
			            		 devCert.removeCertificateQuietly();
				            	 devCertificates.remove(killedAppId);
	            			}
			            }
		        	}
	            }
	        }
	        
	        if(managerListener != null && !postMuted)
	        {
	        	managerListener.onRemoved(certificateHolder);
	        }
		}
}
