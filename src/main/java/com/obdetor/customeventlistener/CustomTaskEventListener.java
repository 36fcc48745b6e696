/*
 * Listens to jBPM human-task lifecycle events and writes one info log line for each before and
 * after hook of fifteen event kinds. Only the task-added hook does more: it loads the task's
 * variables through the event's task context and logs the task's input and output variables,
 * activation and expiration times. Only the before-started hook includes the task id. The one
 * piece of instance state is a timestamp taken when the listener is constructed, which the
 * task-added hook reports.
 */
package com.obdetor.customeventlistener;

import java.util.Date;

import org.jbpm.services.task.events.DefaultTaskEventListener;
import org.kie.api.task.TaskContext;
import org.kie.api.task.TaskEvent;
import org.kie.api.task.model.Task;
import org.kie.api.task.model.TaskData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the jBPM default listener so that only the hooks overridden below carry behaviour; the
 * engine decides when each hook is called.
 */
public class CustomTaskEventListener extends DefaultTaskEventListener {   
    
    /**
     * Milliseconds since the epoch, captured once when this listener instance is created and never
     * updated, so every task-added log from the same instance shows the same value rather than the
     * time the task was added.
     */
    private long unixTime = new Date().getTime();
    /**
     * Logger named after this class's fully qualified name, so its level can be set apart from
     * other jBPM categories.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomTaskEventListener.class.getName());

        @Override
        public void beforeTaskActivatedEvent(TaskEvent event) {
            LOGGER.info("beforeTaskActivatedEvent");
        }

        @Override
        public void beforeTaskClaimedEvent(TaskEvent event) {
            LOGGER.info("beforeTaskClaimedEvent");
        }

        @Override
        public void beforeTaskSkippedEvent(TaskEvent event) {
            LOGGER.info("beforeTaskSkippedEvent");
        }

        @Override
        public void beforeTaskStartedEvent(TaskEvent event) {
            // The only hook that reads the event's task, so an event with no task would throw here
            // and nowhere else among the before hooks.
            LOGGER.info("beforeTaskStartedEvent " + event.getTask().getId());
        }

        @Override
        public void beforeTaskStoppedEvent(TaskEvent event) {
            LOGGER.info("beforeTaskStoppedEvent");
        }

        @Override
        public void beforeTaskCompletedEvent(TaskEvent event) {
            LOGGER.info("beforeTaskCompletedEvent");
        }

        @Override
        public void beforeTaskFailedEvent(TaskEvent event) {
            LOGGER.info("beforeTaskFailedEvent");
        }

        @Override
        public void beforeTaskAddedEvent(TaskEvent event) {
            LOGGER.info("beforeTaskAddedEvent");
        }

        @Override
        public void beforeTaskExitedEvent(TaskEvent event) {
            LOGGER.info("beforeTaskExitedEvent");
        }

        @Override
        public void beforeTaskReleasedEvent(TaskEvent event) {
            LOGGER.info("beforeTaskReleasedEvent");
        }

        @Override
        public void beforeTaskResumedEvent(TaskEvent event) {
            LOGGER.info("beforeTaskResumedEvent");
        }

        @Override
        public void beforeTaskSuspendedEvent(TaskEvent event) {
            LOGGER.info("beforeTaskSuspendedEvent");
        }

        @Override
        public void beforeTaskForwardedEvent(TaskEvent event) {
            LOGGER.info("beforeTaskForwardedEvent");
        }

        @Override
        public void beforeTaskDelegatedEvent(TaskEvent event) {
            LOGGER.info("beforeTaskDelegatedEvent");
        }

        @Override
        public void beforeTaskNominatedEvent(TaskEvent event) {
            LOGGER.info("beforeTaskNominatedEvent");
        }

        @Override
        public void afterTaskActivatedEvent(TaskEvent event) {
            LOGGER.info("afterTaskActivatedEvent");
        }

        @Override
        public void afterTaskClaimedEvent(TaskEvent event) {
            LOGGER.info("afterTaskClaimedEvent");
        }

        @Override
        public void afterTaskSkippedEvent(TaskEvent event) {
            LOGGER.info("afterTaskSkippedEvent");
        }

        @Override
        public void afterTaskStartedEvent(TaskEvent event) {
            LOGGER.info("afterTaskStartedEvent");
        }

        @Override
        public void afterTaskStoppedEvent(TaskEvent event) {
            LOGGER.info("afterTaskStoppedEvent");
        }

        @Override
        public void afterTaskCompletedEvent(TaskEvent event) {
            LOGGER.info("afterTaskCompletedEvent");
        }

        @Override
        public void afterTaskFailedEvent(TaskEvent event) {
            LOGGER.info("afterTaskFailedEvent");
        }

        @Override
        public void afterTaskAddedEvent(TaskEvent event) {
            LOGGER.info("afterTaskAddedEvent");
            // Prints the listener's creation timestamp, not a per-task time.
            LOGGER.info("A new task has been added from listener: " + unixTime);
            TaskContext ctx = event.getTaskContext();
            // Later reads use the task returned by this call rather than event.getTask(), so the
            // data logged below is whatever this load produced.
            Task task = ctx.loadTaskVariables(event.getTask());
            TaskData data = task.getTaskData();
            
            // Logs the runtime implementation class, which can differ from the Task interface
            // type.
            LOGGER.info("Task class type: " + task.getClass().getName());
            
            // String.valueOf turns a null map into the text "null" instead of throwing, so a task
            // with no input variables still logs a line.
            String inputVar = String.valueOf(data.getTaskInputVariables());
            LOGGER.info("Input variables: " + inputVar);
            
            // Same null handling as the input variables; output variables are often empty at
            // creation, since the task has not been completed yet.
            String outputVar = String.valueOf(data.getTaskOutputVariables());
            LOGGER.info("Output variables: " + outputVar);
            
            // String concatenation shows an unset activation time as "null".
            Date activationTime = data.getActivationTime();
            LOGGER.info("Activation time: " + activationTime);
            
            // Expiration time is logged the same way and shows "null" when the task has none.
            Date expirationTime = data.getExpirationTime();
            LOGGER.info("Expiration time: " + expirationTime);
        }

        @Override
        public void afterTaskExitedEvent(TaskEvent event) {
            LOGGER.info("afterTaskExitedEvent");
        }

        @Override
        public void afterTaskReleasedEvent(TaskEvent event) {
            LOGGER.info("afterTaskReleasedEvent");
        }

        @Override
        public void afterTaskResumedEvent(TaskEvent event) {
            LOGGER.info("afterTaskResumedEvent");
        }

        @Override
        public void afterTaskSuspendedEvent(TaskEvent event) {
            LOGGER.info("afterTaskSuspendedEvent");
        }

        @Override
        public void afterTaskForwardedEvent(TaskEvent event) {
            LOGGER.info("afterTaskForwardedEvent");
        }

        @Override
        public void afterTaskDelegatedEvent(TaskEvent event) {
            LOGGER.info("afterTaskDelegatedEvent");
        }

        @Override
        public void afterTaskNominatedEvent(TaskEvent event) {
            LOGGER.info("afterTaskNominatedEvent");
        }
}
