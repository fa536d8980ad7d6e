// Stand-in for the Firebase JobDispatcher library, not served on Maven Central: jobs run on this process's main looper.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job {
    final Class<? extends JobService> service;
    final String tag;
    final Bundle extras;
    final JobTrigger trigger;
    final boolean replaceCurrent;
    final int lifetime;
    final RetryStrategy retryStrategy;
    final int[] constraints;
    /** Retries so far; the dispatcher counts them when the service asks to be rescheduled. */
    int retries;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        extras = builder.extras != null ? new Bundle(builder.extras) : new Bundle();
        trigger = builder.trigger;
        replaceCurrent = builder.replaceCurrent;
        lifetime = builder.lifetime;
        retryStrategy = builder.retryStrategy;
        constraints = builder.constraints;
    }

    boolean hasConstraint(int constraint) {
        for (int c : constraints) {
            if (c == constraint) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private Bundle extras;
        private JobTrigger trigger;
        private boolean replaceCurrent;
        private int lifetime = Lifetime.FOREVER;
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
        private int[] constraints = new int[0];

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints.clone();
            return this;
        }

        public Job build() {
            // In this stub, a job that lacks a service, tag, trigger or retry strategy fails here
            // with an IllegalArgumentException; the real library's builder checks jobs through its
            // validation enforcer and throws that enforcer's ValidationException instead.
            if (service == null || tag == null || trigger == null || retryStrategy == null) {
                throw new IllegalArgumentException("A job needs a service, a tag, a trigger and a retry strategy");
            }
            return new Job(this);
        }
    }
}
