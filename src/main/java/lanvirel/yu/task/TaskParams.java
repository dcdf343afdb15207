package lanvirel.yu.task;

/**
 * Parameters handed to a GenericTask.
 */
public class TaskParams {
}
