/*
 * Keeps the in-memory treatment assignments, keyed by weblab name, together with the application
 * version and session info, and moves them to and from an IStorage backup. New assignments enter
 * through pushAll. It first publishes platform weblabs to PlatformWeblabsGlobalState, then flags
 * or discards allocation changes by comparing them against the stored assignments, and only then
 * merges them. restore reads the backup into the same map. save requires a version, a session and
 * at least one assignment, and writes a filtered copy. getTreatmentAssignment passes each stored
 * assignment through the cache policy before returning it.
 */
package com.amazon.weblab.mobile.repository;

import android.util.Log;

import com.amazon.weblab.mobile.cache.ICachePolicy;
import com.amazon.weblab.mobile.experimental.PlatformWeblabs;
import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import unnamed.ErrorReporter;
import unnamed.Validation;

class Repository implements IRepository {

    private static final String TAG = "Repository";

    /*
     * Assignments whose keep-in-cache date is further away than this are dropped on save.
     */
    private final int TREATMENTS_CACHE_DURATION_IN_DAYS = 30;

    /**
     * Within this window, a differing allocation that arrives for a weblab already flagged as
     * changed is discarded by removeInconsistentAllocations.
     */
    private final long TEN_MIN_IN_MILLIS = 10 * 60 * 1000;

    private String mApplicationVersion;

    /**
     * Starts with a null directed id; pushAll compares incoming customer info against it to detect
     * a change of customer.
     */
    private CustomerInfo mLastSeenCustomerInfo;

    /**
     * Lock object held by clear while it resets the version, session, assignments and global state
     * together.
     */
    Object mRestoreObject = new Object();

    private SessionInfo mSessionInfo;

    /**
     * Live assignment map. Its objects are handed out by getTreatmentAssignment and changed in
     * place by pushAll's flag reset and by save's date stamping.
     */
    private HashMap<String, TreatmentAssignment> mTreatments;

    private ICachePolicy mPolicy;

    private IStorage mStorage;

    private IRepository mFailsafeRepository;

    private String mWeblabClientIdentifier;

    public Repository(ICachePolicy policy, IStorage storage,
        String weblabClientIdentifier)
    {
        if (policy == null)
        {
            Validation.fail("policy can't be null");
            throw null;
        }

        if (storage == null)
        {
            Validation.fail("storage can't be null");
            throw null;
        }

        mPolicy = policy;
        mStorage = storage;
        mTreatments = new HashMap<String, TreatmentAssignment>();
        mWeblabClientIdentifier = weblabClientIdentifier;
        // Gives pushAll a non-null object to call equals on from the very first push.
        mLastSeenCustomerInfo = new CustomerInfo(null);
    }

    /**
     * Determines all the treatments in given Map whose version is Default, or that have
     * expired keep-in-cache dates, and removes them from the map.
     */
    private Map<String, TreatmentAssignment> filterAssignments(
            Map<String, TreatmentAssignment> treatments)
    {
        for (Iterator<Map.Entry<String, TreatmentAssignment>> iterator =
                treatments.entrySet().iterator(); iterator.hasNext();)
        {
            TreatmentAssignment treatment = iterator.next().getValue();

            boolean isDefault =
                    treatment.getVersion().equals("com.amazon.weblab.mobile.version.Default");
            // Math.abs makes dates both far in the past and far in the future count as expired.
            // The limit is 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms, so an assignment last kept
            // 31 days ago is removed and one kept 29 days ago stays.
            boolean isExpired =
                    Math.abs(treatment.getKeepInCacheDateInMillis()
                            - System.currentTimeMillis()) > TREATMENTS_CACHE_DURATION_IN_DAYS
                            * 24L * 60 * 60 * 1000;

            if (isDefault || isExpired)
            {
                // Removing through the iterator keeps the loop valid; calling remove on the
                // HashMap that save passes would make the iteration throw
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
        return treatments;
    }

    private boolean isAllocationChange(TreatmentAssignment treatment,
            TreatmentAssignment incomingTreatment)
    {
        // A weblab seen for the first time, with no stored assignment, never counts as a change.
        if ((null == treatment) || (null == incomingTreatment))
        {
            return false;
        }

        // A change means the treatment or the version differs; dates and flags are ignored. For
        // example, stored T1/v2 against incoming T1/v3 is a change.
        return !(treatment.getTreatment().equals(incomingTreatment.getTreatment()) && treatment.getVersion()
                .equals(incomingTreatment.getVersion()));
    }

    private void removeInconsistentAllocations(Map<String, TreatmentAssignment> treatments)
    {
        TreatmentAssignment curTreatment;
        TreatmentAssignment newTreatment;

        for (Iterator<Map.Entry<String, TreatmentAssignment>> iterator =
                treatments.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry<String, TreatmentAssignment> nextTreatmentEntry = iterator.next();
            newTreatment = nextTreatmentEntry.getValue();
            // This compares against mTreatments before pushAll merges, so it must run first; after
            // the merge, the stored and incoming entries would be the same object.
            curTreatment = mTreatments.get(nextTreatmentEntry.getKey());

            newTreatment.setAllocationChanged(isAllocationChange(curTreatment,
                    newTreatment));

            // This checks the stored assignment's flag, set by an earlier push, not the flag just
            // computed for the incoming entry.
            if ((null != curTreatment) && (curTreatment.isAllocationChanged()))
            {
                long dateDiff =
                        Math.abs(curTreatment.getDateModified()
                                - newTreatment.getDateModified());

                // Example: a stored dateModified of 1,000,000 and an incoming one of 1,300,000
                // differ by 300,000 < 600,000, so the incoming entry is dropped and the stored one
                // remains; if they were 700,000 apart, the incoming entry would be kept.
                if (dateDiff < TEN_MIN_IN_MILLIS)
                {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void clear()
    {
        synchronized (mRestoreObject)
        {
            mApplicationVersion = null;
            mSessionInfo = null;
            mTreatments.clear();
            // Shared platform state is cleared too, so platform weblabs do not keep treatments
            // from before the reset.
            PlatformWeblabsGlobalState.clear();
        }
    }

    @Override
    public boolean containsValidatedWeblab(String weblabName)
    {
        return mTreatments.containsKey(weblabName);
    }

    @Override
    public String getApplicationVersion()
    {
        return mApplicationVersion;
    }

    @Override
    public IRepository getFailsafeRepository()
    {
        return mFailsafeRepository;
    }

    @Override
    public SessionInfo getSessionInfo()
    {
        return mSessionInfo;
    }

    @Override
    public final TreatmentAssignment getTreatmentAssignment(String weblabName)
    {
        TreatmentAssignment treatmentAssignment = mTreatments.get(weblabName);

        if (treatmentAssignment != null)
        {
            // The policy sees the stored object itself, and that same object is returned, so the
            // caller shares state with the repository.
            mPolicy.applyPolicy(treatmentAssignment);
            return treatmentAssignment;
        }
        else
        {
            // A missing weblab is reported and yields null rather than an exception.
            ErrorReporter.report("Weblab " + weblabName + " does not exist");
            return null;
        }
    }

    @Override
    public Set<String> getWeblabNames()
    {
        // The key set is copied, so callers can change the result without touching mTreatments.
        Set<String> weblabNames = new HashSet<String>();

        weblabNames.addAll(mTreatments.keySet());

        return weblabNames;
    }

    @Override
    public boolean hasBackup()
    {
        return mStorage.hasBackup();
    }

    @Override
    public void pushAll(
            Map<String, TreatmentAssignment> treatmentAssignments, CustomerInfo customerInfo)
    {
        if (treatmentAssignments == null)
        {
            Validation.fail("map can't be null");
            return;
        }

        // update global state
        updatePlatformSpecificWeblabs(treatmentAssignments);

        // A null customerInfo leaves the last seen customer as it is. A different customer is
        // recorded and every stored allocation-changed flag is cleared, so the comparison below
        // starts fresh for that customer.
        if (customerInfo != null)
        {
            if (!mLastSeenCustomerInfo.equals(customerInfo))
            {
                mLastSeenCustomerInfo.setDirectedId(customerInfo.getDirectedId());
                resetAllocationChangedFlags();
            }
        }

        // verify for status changes resulting from inconsistent treatments
        removeInconsistentAllocations(treatmentAssignments);

        // Entries removed as inconsistent are not merged, but PlatformWeblabsGlobalState was
        // already updated from them above.
        for (Map.Entry<String, TreatmentAssignment> treatmentAssignmentEntry : treatmentAssignments
                .entrySet())
        {
            String key = treatmentAssignmentEntry.getKey();

            TreatmentAssignment val = treatmentAssignmentEntry.getValue();
            // An existing weblab keeps its stored keep-in-cache date, so a new push does not
            // extend its cache lifetime; a new weblab keeps whatever date it arrived with.
            if (mTreatments.containsKey(key))
            {
                val.setKeepInCacheDateInMillis(
                        mTreatments.get(key).getKeepInCacheDateInMillis());
            }

            mTreatments.put(key, val);
        }
    }

    @Override
    public void removeWeblab(String weblabName)
    {
        mTreatments.remove(weblabName);
    }

    /**
     * Clears the flag on every stored assignment; pushAll calls this when the customer changes.
     */
    public void resetAllocationChangedFlags()
    {
        for (TreatmentAssignment treatment : mTreatments.values())
        {
            treatment.setAllocationChanged(false);
        }
    }

    @Override
    public void restore() throws MobileWeblabException
    {
        try
        {
            StorageEntity storageEntity = mStorage.readBackup();

            Map<String, TreatmentAssignment> treatments = storageEntity.getTreatments();

            Log.i(TAG, "Loaded " + treatments.size() + " assignments from the disk.");

            // Platform weblabs are published from the backup before the repository fields are
            // assigned.
            updatePlatformSpecificWeblabs(treatments);

            mApplicationVersion = storageEntity.getApplicationVersion();
            mSessionInfo = storageEntity.getSessionInfo();
            // putAll merges, so assignments already in memory but absent from the backup stay, and
            // those with the same weblab name are overwritten by the backup.
            mTreatments.putAll(storageEntity.getTreatments());
        }
        catch (IOException e)
        {
            throw new MobileWeblabException("An error occurred while trying to read from",
                    e);
        }
        catch (RuntimeException e)
        {
            // Runtime failures while reading, such as org.json parse errors, are wrapped as
            // MobileWeblabException like I/O errors.
            throw new MobileWeblabException(
                    "An error occurred while parsing the data from the storage", e);
        }
    }

    @Override
    public void save() throws MobileWeblabException
    {
        // Each missing prerequisite is reported and the save is skipped without throwing.
        if (mApplicationVersion == null || mApplicationVersion.isEmpty())
        {
            ErrorReporter.report("cannot save, the application version has not been set");
            return;
        }

        if (mSessionInfo == null)
        {
            ErrorReporter.report("cannot save, the session info has not been set");
            return;
        }

        if (mTreatments.isEmpty())
        {
            ErrorReporter.report("cannot save, empty collection of weblabs");
            return;
        }

        // The copy is shallow: filtering below removes entries only from the copy, but the dates
        // stamped on each assignment change the same objects that mTreatments holds.
        Map<String, TreatmentAssignment> treatments = new HashMap<String, TreatmentAssignment>(mTreatments);

        StorageEntity storageEntity = new StorageEntity(mApplicationVersion, new SessionInfo(mSessionInfo), treatments);
        try
        {
            // Date Management
            for (TreatmentAssignment ta : storageEntity.getTreatments().values())
            {
                // A keep-in-cache date of 0 means it was never set; stamping it with the current
                // time keeps filterAssignments from treating it as decades old and dropping it.
                if (ta.getKeepInCacheDateInMillis() == 0)
                {
                    ta.setKeepInCacheDateInMillis(System.currentTimeMillis());
                }
            }

            // Default-version and expired assignments are left out of the written data only; they
            // remain in memory.
            filterAssignments(storageEntity.getTreatments());
            mStorage.writeBackup(storageEntity);
        }
        catch (IOException e)
        {
            throw new MobileWeblabException("An error ocurred while trying to write to storage", e);
        }
        catch (RuntimeException e1)
        {
            throw new MobileWeblabException(
                    "An error ocurred while parsing the data before writing to storage",
                    e1);
        }
    }

    @Override
    public void setApplicationVersion(String applicationVersion)
    {
        if (applicationVersion == null || applicationVersion.isEmpty())
        {
            Validation.fail("applicationVersion can't be null nor empty");
            return;
        }

        mApplicationVersion = applicationVersion;
    }

    public void setFailsafeRepository(IRepository failsafeRepository)
    {
        // The failsafe repository is only stored here and returned by getFailsafeRepository;
        // nothing else in this class uses it.
        mFailsafeRepository = failsafeRepository;
    }

    @Override
    public void setSessionInfo(SessionInfo info)
    {
        if (info == null)
        {
            Validation.fail("info can't be null");
            return;
        }

        mSessionInfo = info;
    }

    @Override
    public void updateKeepInCacheDateInMillis(String weblabName)
    {
        TreatmentAssignment ta = mTreatments.get(weblabName);
        // The weblab must be present: for an unknown name, ta is null and this call throws a
        // NullPointerException.
        ta.setKeepInCacheDateInMillis(System.currentTimeMillis());

    }

    public void updatePlatformSpecificWeblabs(
            Map<String, TreatmentAssignment> treatmentAssignments)
    {
        // Only weblabs listed in PlatformWeblabs are published; any that are absent from the map
        // keep their previous global treatment.
        for (PlatformWeblabs weblab : PlatformWeblabs.values())
        {

            TreatmentAssignment treatmentAssignment =
                    treatmentAssignments.get(weblab.getWeblabName());

            if (treatmentAssignment != null)
            {
                PlatformWeblabsGlobalState.setWeblabTreatment(weblab, treatmentAssignment);
            }
        }
    }
}
