/*
 * Runs a listener registered on jBPM's human task service against an in-memory store and checks
 * what it writes to its logger. Each test builds tasks from MVEL text with addTask, drives a task
 * operation, and compares the logger output captured by a logback ListAppender. The appender is
 * attached in startTaskService before any test body runs. expect clears the capture, runs one
 * operation and requires exactly the before and after event lines for it.
 */
package com.obdetor.customeventlistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jbpm.services.task.HumanTaskServiceFactory;
import org.jbpm.services.task.impl.factories.TaskFactory;
import org.jbpm.services.task.impl.model.UserImpl;
import org.jbpm.test.JbpmJUnitBaseTestCase;
import org.junit.Before;
import org.junit.Test;
import org.kie.api.task.TaskService;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Runs the listener inside jBPM's human task service and reads what it logged.
 */
public class CustomTaskEventListenerTest extends JbpmJUnitBaseTestCase {

    /**
     * A fixed timestamp bound into every task's expirationTime, so the logged expiration line can
     * be compared exactly.
     */
    private static final Date EXPIRATION = new Date(4102444800000L);

    private TaskService taskService;
    /**
     * Holds every event the listener's logger emits; tests clear its list to isolate the lines of
     * one operation.
     */
    private ListAppender<ILoggingEvent> appender = new ListAppender<>();

    public CustomTaskEventListenerTest() {
        // In-memory data source and JPA unit, no process session persistence.
        super(true, false);
    }

    @Before
    public void startTaskService() {
        // Wires the base class's entity manager factory and group callback, with the listener
        // attached, into a fresh task service.
        taskService = HumanTaskServiceFactory.newTaskServiceConfigurator().entityManagerFactory(getEmf())
                .userGroupCallback(userGroupCallback).listener(new CustomTaskEventListener()).getTaskService();
        // The appender records nothing until started. The cast assumes logback is the SLF4J
        // binding.
        appender.start();
        ((Logger) LoggerFactory.getLogger(CustomTaskEventListener.class)).addAppender(appender);
    }

    @Test
    public void addedTaskLogsItsDetails() {
        Map<String, Object> inputs = new HashMap<>();
        inputs.put("amount", 42);
        inputs.put("customer", "acme");
        addTask("potentialOwners = [new User('john')]", false, inputs);

        List<String> logged = messages();
        assertEquals("beforeTaskAddedEvent", logged.get(0));
        assertEquals("afterTaskAddedEvent", logged.get(1));
        assertTrue(logged.get(2).startsWith("A new task has been added from listener: "));
        // Only some line positions are asserted. The input line is checked with contains because
        // HashMap iteration order isn't fixed.
        String input = logged.get(4);
        assertTrue(input, input.startsWith("Input variables: {")
                && input.contains("amount=42") && input.contains("customer=acme"));
        // The new task has no outputs yet, so the map prints as null.
        assertEquals("Output variables: null", logged.get(5));
        assertEquals("Expiration time: " + EXPIRATION, logged.get(7));
    }

    @Test
    public void startedTaskLogsItsId() {
        long id = addTask("potentialOwners = [new User('john')]", false, null);
        // Drops the add events so only the start lines remain; only the before line carries the
        // id.
        appender.list.clear();
        taskService.start(id, "john");
        assertEquals(Arrays.asList("beforeTaskStartedEvent " + id, "afterTaskStartedEvent"), messages());
    }

    @Test
    public void everyOtherOperationLogsBeforeAndAfter() {
        // Two owners let the task be delegated to mary and forwarded back to john.
        long id = addTask("potentialOwners = [new User('john'), new User('mary')]", false, null);
        expect("Claimed", () -> taskService.claim(id, "john"));
        expect("Released", () -> taskService.release(id, "john"));
        // After release the task must be claimed and started again so stop has an in-progress
        // task.
        taskService.claim(id, "john");
        taskService.start(id, "john");
        expect("Stopped", () -> taskService.stop(id, "john"));
        expect("Suspended", () -> taskService.suspend(id, "john"));
        expect("Resumed", () -> taskService.resume(id, "john"));
        expect("Delegated", () -> taskService.delegate(id, "john", "mary"));
        expect("Forwarded", () -> taskService.forward(id, "mary", "john"));
        // The task is claimed and started again before complete, which john calls on a task he has
        // started.
        taskService.claim(id, "john");
        taskService.start(id, "john");
        expect("Completed", () -> taskService.complete(id, "john", null));

        // Fail, skip, exit, nominate and activate each use a new task, since the first one is
        // already completed.
        long failing = addTask("potentialOwners = [new User('john')]", false, null);
        taskService.start(failing, "john");
        expect("Failed", () -> taskService.fail(failing, "john", null));

        // skip is only exercised on a task created with skipable set to true.
        long skipable = addTask("potentialOwners = [new User('john')]", true, null);
        expect("Skipped", () -> taskService.skip(skipable, "john"));

        long exited = addTask("potentialOwners = [new User('john')]", false, null);
        expect("Exited", () -> taskService.exit(exited, "Administrator"));

        // An empty owner string leaves no potential owners, so Administrator can nominate or
        // activate the task.
        long nominated = addTask("", false, null);
        expect("Nominated", () -> taskService.nominate(nominated, "Administrator",
                Collections.singletonList(new UserImpl("john"))));

        long activated = addTask("", false, null);
        expect("Activated", () -> taskService.activate(activated, "Administrator"));
    }

    private long addTask(String owners, boolean skipable, Map<String, Object> inputs) {
        // The owners text is spliced in, followed by a comma only when non-empty, and expiration
        // resolves from vars.
        String text = "(with (new Task()) { name = 'test', "
                + "taskData = (with (new TaskData()) { skipable = " + skipable + ", expirationTime = expiration }), "
                + "peopleAssignments = (with (new PeopleAssignments()) { " + owners + (owners.isEmpty() ? "" : ", ")
                + "businessAdministrators = [new User('Administrator')] }) })";
        Map<String, Object> vars = new HashMap<>();
        vars.put("expiration", EXPIRATION);
        return taskService.addTask(TaskFactory.evalTask(new StringReader(text), vars), inputs);
    }

    private void expect(String operation, Runnable call) {
        // Clearing first makes the assertion see only this call's events, which must be exactly
        // before then after.
        appender.list.clear();
        call.run();
        assertEquals(Arrays.asList("beforeTask" + operation + "Event", "afterTask" + operation + "Event"), messages());
    }

    private List<String> messages() {
        // Formatted messages have their placeholders filled, such as the task id.
        return appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }
}
