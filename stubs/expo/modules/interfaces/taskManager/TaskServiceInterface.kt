// Stand-in for expo-modules-core: the task manager's service, which this app does not have.
package expo.modules.interfaces.taskManager

interface TaskServiceInterface
