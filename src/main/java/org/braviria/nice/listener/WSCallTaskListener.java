/*
 * One method that every asynchronous task calls back when it finishes.
 */
package org.braviria.nice.listener;

/**
 * Callback of every asynchronous web-service task: the result (usually a Boolean success flag)
 * and the id of the task that produced it.
 */
public interface WSCallTaskListener {
    void onWSCallCompleted(Object result, String taskId);
}
