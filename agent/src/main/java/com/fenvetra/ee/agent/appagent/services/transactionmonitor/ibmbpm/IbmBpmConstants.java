/*
 * Collects the fully qualified class, method and field names in the process engine that the
 * agent's interceptors and reflection lookups refer to, grouped under system tasks, user tasks and
 * reflection objects. Under the detailed-logging heading it also holds two message templates and a
 * set of field labels. Nothing here has behaviour; other code reads the values as constants.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm;

/**
 * Fields in an interface are implicitly public, static and final. Each string here is therefore a
 * compile-time constant that gets inlined into the classes using it, so changing a value means
 * recompiling those classes too.
 */
public interface IbmBpmConstants {

    //System tasks
 // Start interceptor
 String WEB_WORKFLOW_MANAGER_CLASS = "com.lombardisoftware.component.common.web.WebWorkflowManager";
 String START_PROCESS_METHOD = "startProcess";
 String PROCESS_SCREEN_METHOD = "processScreen";

 // Consumer
 String CONTROLLER_SERVLET_CLASS = "com.lombardisoftware.servlet.ControllerServlet";
 String CFECONTROLLER_SERVLET_CLASS = "com.ibm.bpm.coachflow.servlet.CFEControllerServlet";
 String DO_POST_METHOD = "doPost";
 // Producer
 String SERVICE_START_ACTION_HANDLER_CLASS = "com.ibm.bpm.rest.impl.coachflow.ServiceStartActionHandler";
 String HANDLE_ACTION_METHOD = "handleAction";
 String SERVICE_RESOURCE_CLASS = "com.ibm.bpm.rest.impl.coachflow.ServiceResource";
 String POST_SERVICE_ACTIONS_METHOD = "postServiceActions";

 //User tasks
 // Service interceptor
 String MODEL_UTIL_CLASS = "com.ibm.bpm.rest.impl.coachflow.ModelUtil";
 String GET_CALL_ACTIVITIES_METHOD = "getCallActivities";

 // Coach interceptor
 String COACHNG_SERVLET_CLASS = "com.lombardisoftware.servlet.GenerateCoachNGServlet";
 String DO_GET_METHOD = "doGet";
 String COACH_GENERATOR_CLASS = "com.lombardisoftware.component.coachng.gen.CoachGenerator";
 String GENERATE_INTERNAL_METHOD = "generateInternal";
 String EJB_WORKFLOW_MANAGER_DELEGATE_CLASS = "com.lombardisoftware.component.common.workflow.EJBWorkflowManagerDelegateWebSphere";
 String RESUME_TASK_METHOD = "resumeTask";
 String WEB_ID_CLASS = "com.lombardisoftware.component.common.web.Id";

 // Reflection objects
 //Coach executionContext consumer
 String EXECUTION_CONTEXT_HELPER_CLASS = "com.lombardisoftware.component.common.workflow.ExecutionContextHelper";
 //Task consumer
 String TASK_CLASS = "com.lombardisoftware.client.persistence.Task";
 String EXTERNAL_CLIENT_SERVICES_CORE_CLASS = "com.lombardisoftware.server.ejb.externalclient.ExternalClientServicesCore";
 String VERSIONING_CONTEXT_CLASS = "com.lombardisoftware.client.persistence.common.versioning.VersioningContext";
 String REFERENCE_CLASS = "com.lombardisoftware.client.persistence.common.Reference";
 //Service producer RestHelper
 String REST_HELPER_CLASS = "com.ibm.bpm.rest.util.RestHelper";
 /**
  * This is a suffix, not a whole class name, so it can only be matched against the end of a name.
  */
 String REQUEST_WRAPPER_CLASS_SUFFIX = "RequestWrapper";
 /**
  * REQUEST_FIELD and NAME_FIELD name fields, unlike the get-prefixed entries that follow, which
  * name methods.
  */
 String REQUEST_FIELD = "request";
 String NAME_FIELD = "name";
 String GET_VALUE_METHOD = "getValue";
 String GET_TASK_METHOD = "getTask";
 String GET_SUBJECT_METHOD = "getSubject";
 String GET_BPD_REF_METHOD = "getCreatedByBpdRef";
 String GET_TASK_ID_METHOD = "getTaskId";
 String GET_BPD_INSTANCE_ID_METHOD = "getBpdInstanceId";
 String GET_TASK_EXECUTION_CONTEXT_METHOD = "getExecutionContextOfTask";
 String GET_CURRENT_PROCESS_METHOD = "getCurrentProcess";
 String GET_NAME_METHOD = "getName";
 String GET_VERSIONING_CONTEXT_METHOD = "getRootVersioningContext";
 String GET_INSTANCE_METHOD = "getInstance";
 String GET_BPDNAME_BYREF_METHOD = "getBpdNameByRef";
 String GET_PROJECT_METHOD = "getProject";
 String GET_CALLER_TASKID_METHOD = "getCallerTaskId";
 String GET_SERVICE_METHOD = "getService";
 String GET_ID_METHOD = "getId";
 String GET_COACHNG_METHOD = "getCoachNG";
 String GET_PARENT_METHOD = "getParent";
 String GET_COACHNAME_METHOD = "getCoachName";
 String GET_EXEC_CONTEXT_METHOD = "getExecutionContext";

 //Detailed logging stuff.
 String USER_TASK_URL_FORMAT = "/ {0} / {1} / {2} / {3} / {4} : {5}";
 /**
  * Same layout with one more slash-separated value, giving seven placeholders, {0} to {6}.
  */
 String USER_TASK_SERVICE_URL_FORMAT = "/ {0} / {1} / {2} / {3} / {4} / {5} : {6}";

 String UNKNOWN_TAG = "<UNKNOWN>";
 /**
  * Upper-case labels with spaces; unlike the names above, they refer to nothing in the engine.
  */
 String TASK_ID = "TASK ID";
 String BPD_ID = "BPD INSTANCE ID";
 String TASK_NAME = "TASK NAME";
 String BPD_NAME = "BPD NAME";
 String PROJECT_NAME = "PROJECT NAME";
 String PROCESS_NAME = "PROCESS NAME";
 String COACH_NAME = "COACH NAME";
 String SERVICE_NAME = "SERVICE NAME";
 String ACTIVITY_NAME = "ACTIVITY NAME";
 String EVENT_TYPE = "EVENT TYPE";
 String ACTUAL_URL = "ACTUAL URL";
}
