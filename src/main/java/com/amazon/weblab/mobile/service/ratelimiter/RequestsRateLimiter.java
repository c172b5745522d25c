/*
 * Wraps an IServiceProxy so every assignment fetch and trigger record passes through a
 * RecordLimiter. The limiter first asks its current policy whether the request may go out and
 * throws a MobileWeblabException if not. Otherwise it runs the delegated call and records the
 * outcome in a bounded history. It then makes the first policy, in priority order, that applies to
 * that history the current one. Fetches and triggers have separate limiters, each with its own
 * history and current policy. With the list constructor, both limiters share the same policy
 * objects.
 */
package com.amazon.weblab.mobile.service.ratelimiter;

import android.os.SystemClock;
import android.util.Log;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.service.IServiceProxy;
import com.amazon.weblab.mobile.service.InternalServerErrorException;
import com.amazon.weblab.mobile.service.MobileWeblabGetTreatmentAssignmentResponse;
import com.amazon.weblab.mobile.service.ServiceCallStatus;
import com.amazon.weblab.mobile.service.ThrottledServiceCallException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import unnamed.Logger;

/**
 * Wraps {@link IServiceProxy} instance with {@link IServiceProxy} interface. When requests are calling through RequestsRateLimiter instance
 * then rate limiting policy is applied.
 */
public final class RequestsRateLimiter implements IServiceProxy {

    /**
     * recordLimiterGA guards getTreatmentAssignments and recordLimiterRT guards recordTrigger.
     */
    private final RecordLimiter<MobileWeblabGetTreatmentAssignmentResponse> recordLimiterGA;
    private final RecordLimiter<MobileWeblabTriggerResult> recordLimiterRT;

    private final IServiceProxy mServiceProxy;

    /**
     * Creates new instance of {@link RequestsRateLimiter} which will wrap {@code serviceProxy} instance.
     */
    public RequestsRateLimiter(IServiceProxy serviceProxy, String clientIdentifier) {
        this(serviceProxy, createRatePoliciesOrderedByPriority(),clientIdentifier);
    }

    /**
     * Creates new instance of {@link RequestsRateLimiter} which will wrap {@code serviceProxy} instance.
     */
    public RequestsRateLimiter(IServiceProxy serviceProxy, List<RequestRatePolicy> ratePoliciesOrderedByPriority, String clientIdentifier) {
        mServiceProxy = serviceProxy;
        // Both limiters receive the same policy instances, but each appends its own
        // AllowAllRequestRatePolicy and builds its own history.
        recordLimiterGA = new RecordLimiter<MobileWeblabGetTreatmentAssignmentResponse>(ratePoliciesOrderedByPriority, clientIdentifier);
        recordLimiterRT = new RecordLimiter<MobileWeblabTriggerResult>(ratePoliciesOrderedByPriority, clientIdentifier);
    }

    /**
     * Takes ready-made limiters instead of building them from a policy list.
     */
    public RequestsRateLimiter(IServiceProxy serviceProxy, RecordLimiter<MobileWeblabGetTreatmentAssignmentResponse> recordLimiterGA,
                               RecordLimiter< MobileWeblabTriggerResult> recordLimiterRT) {
        mServiceProxy = serviceProxy;
        this.recordLimiterGA = recordLimiterGA;
        this.recordLimiterRT = recordLimiterRT;
    }

    private static List<RequestRatePolicy> createRatePoliciesOrderedByPriority() {
        // List order is priority order: the exponential backoff policy is tested for applicability
        // before the throttled one.
        List<RequestRatePolicy> ratePolicies = new ArrayList<RequestRatePolicy>(2);
        ratePolicies.add(new ExponentialBackoffRequestRatePolicy());
        ratePolicies.add(new ThrottledRequestRatePolicy());
        return ratePolicies;
    }

    @Override
    public MobileWeblabGetTreatmentAssignmentResponse getTreatmentAssignments(final SessionInfo sessionInfo, final CustomerInfo customerInfo,
            final Collection<String> weblabs)
            throws MobileWeblabException {

        // Validation only logs, so the request continues even with null arguments.
        validateParams(sessionInfo, customerInfo, weblabs);
        // The anonymous Operation defers the real call, letting the limiter check the policy first
        // and record the outcome afterwards.
        return recordLimiterGA.checkAndSendRequest(new Operation<MobileWeblabGetTreatmentAssignmentResponse>() {
            @Override
            public MobileWeblabGetTreatmentAssignmentResponse enact() throws MobileWeblabException {
                return mServiceProxy.getTreatmentAssignments(sessionInfo, customerInfo, weblabs);
            }
        }, sessionInfo, customerInfo, weblabs);
    }

    @Override
    public MobileWeblabTriggerResult recordTrigger(final TreatmentAssignment assignment, final SessionInfo sessionInfo, final CustomerInfo customerInfo)
            throws MobileWeblabException {
        // The trigger history records a single-element collection holding the assignment's weblab
        // name.
        Collection<String> weblabs = Collections.singleton(assignment.getWeblabName());
        validateParams(sessionInfo, customerInfo, Collections.singleton(assignment.getWeblabName()));
        return recordLimiterRT.checkAndSendRequest(new Operation<MobileWeblabTriggerResult>() {
            @Override
            public MobileWeblabTriggerResult enact() throws MobileWeblabException {
                return mServiceProxy.recordTrigger(assignment, sessionInfo, customerInfo);
            }
        }, sessionInfo, customerInfo, weblabs);
    }

    /**
     * At most one problem is logged, for the first null argument found, and nothing is thrown.
     */
    private void validateParams(SessionInfo sessionInfo, CustomerInfo customerInfo, Collection<String> weblabs) {
        if (sessionInfo == null) {
            Logger.error("Session can't be null");
        } else if (customerInfo == null) {
            Logger.error("Session can't be null");
        } else if (weblabs == null) {
            Logger.error("Weblab list can't be null");
        }
    }


    /**
     * Needs no history, always allows and always applies. As the last policy in every limiter, it
     * guarantees the selection loop finds a match.
     */
    public static class AllowAllRequestRatePolicy implements RequestRatePolicy {

        @Override
        public int historySizeRequired() {
            return 0;
        }

        @Override
        public boolean allowRequest(SessionInfo sessionInfo, CustomerInfo customerInfo, Collection<String> weblabs,
                RequestHistory historyEntries) {
            return true;
        }

        @Override
        public boolean isPolicyApplicable(RequestHistory requestHistory){
            return true;
        }
    }

    public interface Operation<T> {

        /**
         * Performs the actual service call. Any exception it throws propagates to the caller after
         * the outcome is recorded.
         */
        T enact() throws MobileWeblabException;
    }

    public static class RecordLimiter<T> {

        private final List<RequestRatePolicy> mRequestRatePolicies = new ArrayList<RequestRatePolicy>();

        /**
         * Holds the history of whichever calls this limiter sends, so the trigger limiter keeps
         * trigger outcomes here too.
         */
        private RequestHistory mGetTreatmentAssignmentHistoryEntries;
        /**
         * Starts as the default allow-all policy, so the first request is always allowed, and it
         * is never null after construction.
         */
        private RequestRatePolicy mCurrentPolicy;
        private String mClientIdentifier;

        public RecordLimiter(List<RequestRatePolicy> ratePoliciesOrderedByPriority, String clientIdentifier) {
            initializePolicies(ratePoliciesOrderedByPriority);
            initializeHistoryEntries();
            mClientIdentifier = clientIdentifier;
        }

        /**
         * Synchronized with updateRateLimitPolicy on the same limiter. The remote call runs
         * outside the lock, so concurrent requests can both pass this check before either outcome
         * is recorded.
         */
        private synchronized void evaluateIfRequestIsAllowed(SessionInfo sessionInfo, CustomerInfo customerInfo, Collection<String> weblabs)
                throws MobileWeblabException {
            // A rejection throws before the operation runs, so rejected requests never enter the
            // history.
            if (mCurrentPolicy != null && !mCurrentPolicy.allowRequest(sessionInfo, customerInfo, weblabs, mGetTreatmentAssignmentHistoryEntries)) {
                Log.d("MWAC", mCurrentPolicy.getClass().getSimpleName() + " rejected the request");
                throw new MobileWeblabException(mCurrentPolicy.getClass().getSimpleName() + " rejected the request");
            } else if (mCurrentPolicy != null && !(mCurrentPolicy.getClass() == AllowAllRequestRatePolicy.class)) {
                Log.d("MWAC", mCurrentPolicy.getClass().getSimpleName() + " allowed the request");
            }
        }

        private void initializeHistoryEntries() {
            // history size is determined by largest required history size
            int historySize = 0;
            for (RequestRatePolicy requestRatePolicy : mRequestRatePolicies) {
                historySize = Math.max(historySize, requestRatePolicy.historySizeRequired());
            }
            mGetTreatmentAssignmentHistoryEntries = new RequestHistory(historySize);
        }

        private void initializePolicies(List<RequestRatePolicy> ratePoliciesOrderedByPriority) {
            mRequestRatePolicies.addAll(ratePoliciesOrderedByPriority);
            // add AllowAllRequestRatePolicy as the last policy by default
            RequestRatePolicy defaultPolicy = new AllowAllRequestRatePolicy();
            mRequestRatePolicies.add(defaultPolicy);
            // set the default rate limiting policy
            mCurrentPolicy = defaultPolicy;
        }

        /**
         * Delegate request directly to this instance of {@link IServiceProxy}. After the invocation of delegate is finished
         * then this method is checking if request was successful or not and it is storing information about the result
         * of request invocation.
         */
        private T requestAndUpdatePolicies(Operation<T> operation, SessionInfo sessionInfo, CustomerInfo customerInfo,
                Collection<String> weblabs) throws MobileWeblabException {
            // Stays ERROR for any failure other than throttling or an internal server error, such
            // as another MobileWeblabException or a runtime exception.
            ServiceCallStatus callStatus = ServiceCallStatus.ERROR;
            try {
                T response = operation.enact();
                callStatus = ServiceCallStatus.SUCCESSFUL;
                return response;
            } catch (ThrottledServiceCallException e) {
                // If the request was throttled set the service call status to THROTTLED
                callStatus = ServiceCallStatus.THROTTLED;
                // The status is set before rethrowing so that the finally block records THROTTLED.
                throw e;
            } catch (InternalServerErrorException e) {
                callStatus = ServiceCallStatus.INTERNAL_SERVER_ERROR;
                throw e;
            } finally {
                // Runs on success and on every failure, so each request that was actually sent
                // adds one history entry and may switch the current policy.
                updateRateLimitPolicy(sessionInfo, customerInfo, weblabs, callStatus);
            }
        }

        /**
         * Append a new instance of {@link RequestEntry} to the {@link RequestHistory} with
         * information specified via parameters. {@link RequestEntry} will be stored with
         * current timestamp. Then the first applicable policy becomes the current one.
         */
        private synchronized void updateRateLimitPolicy(SessionInfo sessionInfo, CustomerInfo customerInfo, Collection<String> weblabs,
                ServiceCallStatus callStatus) {

            // Timestamps use the Android clock that counts time since boot, so wall-clock changes
            // don't affect time-based policies.
            mGetTreatmentAssignmentHistoryEntries.addEntry(new RequestEntry(sessionInfo, customerInfo, weblabs, callStatus,
                    SystemClock.elapsedRealtime()));

            // The first applicable policy in priority order wins. The allow-all default at the end
            // means a policy is always chosen.
            for (RequestRatePolicy requestRatePolicy : mRequestRatePolicies) {
                if (requestRatePolicy.isPolicyApplicable(mGetTreatmentAssignmentHistoryEntries)) {
                    mCurrentPolicy = requestRatePolicy;
                    break;
                }
            }
        }

        public T checkAndSendRequest(Operation<T> operation, SessionInfo sessionInfo, CustomerInfo customerInfo,
                Collection<String> weblabs) throws MobileWeblabException {
            // A rejected request throws here, and the operation is never enacted.
            evaluateIfRequestIsAllowed(sessionInfo, customerInfo, weblabs);
            return requestAndUpdatePolicies(operation, sessionInfo, customerInfo, weblabs);
        }
    }
}
