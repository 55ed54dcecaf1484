/*
 * Keeps one XML document of timer statistics in static state, loaded from or created as data.xml
 * under the directory named by the timer.data.dir system property. The document has a timerStats
 * root holding interceptor elements. Each interceptor holds a meta-info element, whose first child
 * is an identifier, followed by one data element per recorded sample. Callers run init for an
 * identifier, add meta params when doesMetaExist is false, add data params, then call reset; save
 * writes the whole document back to the file. initSuccess becomes true only when loading succeeds,
 * and the callers shown check it before any of this.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.timing;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TimerDataOutputLogger {
 
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.TimerDataOutputLogger");
 
	private static Document document;
	
	private static String dataFilePath;
	
	private static Node rootNode;
	
	/**
	 * These three fields point at the interceptor currently being written. init sets all three and
	 * reset clears them, so an add call made between reset and the next init has a null parent
	 * node.
	 */
	private static Node interceptorRootNode;
	private static Node interceptorDataNode;
	private static Node interceptorMetaInfoNode;
        
        /**
         * Stays false when the property is missing or setup throws. It becomes true only after
         * document, rootNode and dataFilePath are all set.
         */
        static final ADBoolean initSuccess = new ADBoolean(false);
 
	static {
            loadDocumentBuilder();
	}
 
	private static void loadDocumentBuilder() {
            try
            {
                logger.info("In the loadDocumentBuilder() method of TimerDataOutputLogger");

                String dataFileDirPath = System.getProperty("timer.data.dir");

                if (dataFileDirPath == null) {
                    logger.error("System property timer.data.dir not found. ");
                    initSuccess.set(false);
                    return;
                }

                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                // the data file never carries a DOCTYPE, so external entities are refused
                documentBuilderFactory.setXIncludeAware(false);
                documentBuilderFactory.setExpandEntityReferences(false);
                try {
                    documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // parser does not support the feature
                }
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

                File dir = new File(dataFileDirPath);
                if(!dir.exists()){
                    dir.mkdirs();
                }

                // save later writes the whole document back over this same file.
                dataFilePath = dataFileDirPath+"/data.xml";
                File file = new File(dataFilePath);
                if(!file.exists()){
                    logger.info("Data file data.xml does not exist under the path:" +dataFileDirPath);

                    document = documentBuilder.newDocument();
                    rootNode = document.createElement("timerStats");
                    document.appendChild(rootNode);                    
                }
                else{
                    logger.info("Data file data.xml found under the path:" +dataFileDirPath);

                    document = documentBuilder.parse(dataFilePath);
                    
                    // For a parsed file, the first child is taken as the timerStats root; init
                    // appends new interceptors to it.
                    rootNode = document.getFirstChild();
                }
                
                initSuccess.set(true);
            }
            catch(Exception ex)
            {
                logger.error("Error in static block", ex);
            }
	}
	
	public static void reset(){
            interceptorRootNode = null;
            interceptorDataNode = null;
            interceptorMetaInfoNode = null;
	}
	
	private static Node getInterceptorNode(String interceptorId){
            // Scans the root's children and compares the text of each child's first child's first
            // child (the identifier under meta-info) with interceptorId. This relies on every
            // child having that exact shape, as init builds it.
            NodeList interceptorNodes = document.getDocumentElement().getChildNodes();

            for (int i = 0; i < interceptorNodes.getLength(); i++) {
                if (interceptorId.equals(interceptorNodes.item(i).getFirstChild().getFirstChild().getTextContent())) {
                    logger.info("Interceptor Node found");
                    return interceptorNodes.item(i);
                }
            }  

            logger.info("Interceptor Node not found");
            return null;
	}
	
	public static void init(String interceptorClass, String type){
            try
            {
                logger.info("In the init() method");

                // For example, class "Foo" and type "onMethodBegin" give "Foo_onMethodBegin"; an
                // empty type gives "Foo_".
                String identifier = interceptorClass + "_" + type;

                Node interceptorNode = getInterceptorNode(identifier);
                if (interceptorNode == null) {
                    Element interceptorElement = document.createElement("interceptor");
                    interceptorRootNode = interceptorElement;
                    rootNode.appendChild(interceptorRootNode);   
                    
                    interceptorMetaInfoNode = document.createElement("meta-info");
                    interceptorRootNode.appendChild(interceptorMetaInfoNode);  
                    
                    Element identifierElement = document.createElement("identifier");
                    identifierElement.setTextContent(identifier);
                    interceptorMetaInfoNode.appendChild(identifierElement);
                }
                else {
                    interceptorRootNode = interceptorNode;
                    // An existing interceptor's meta-info is its first child, as built in the
                    // branch above.
                    interceptorMetaInfoNode = interceptorRootNode.getFirstChild();
                }

                // A fresh data element is appended on every init, so each dump adds one more
                // sample under the interceptor rather than replacing the previous one.
                interceptorDataNode = document.createElement("data");
                interceptorRootNode.appendChild(interceptorDataNode);             
            }
            catch(Exception e)
            {
                logger.error("Error in init() method", e);
            }
	}
	
	public static boolean doesMetaExist(){
            logger.info("In the doesMetaExist() method");

            if(interceptorMetaInfoNode == null){
                return false;
            }
            else if(interceptorMetaInfoNode.getChildNodes().getLength() > 1){
                return true;
            }
            
            return false;
	}

	public static Node addMetaParam(String name, String value){
            return addElement(interceptorMetaInfoNode, name, value);
	}	
        
	public static Node addDataParam(String paramName, String value){
            return addElement(interceptorDataNode, paramName, value);
	}
        
	public static Node addLoadDataParam(){
            // If the load system property is unset, the value is null and addElement appends the
            // element with no text.
            return addElement(interceptorDataNode, "load", System.getProperty("load"));
	}
	
	private static Node addElement(Node parentNode, String nodeName, String value){
            Element em = document.createElement(nodeName);

            // Text is set only for a non-empty name and a non-null value; otherwise the element is
            // appended empty.
            if(nodeName != null && nodeName.length() > 0 && value != null){
                em.setTextContent(value);	
            }

            parentNode.appendChild(em);

            return em;
	}
	
	public static void save(){
            try
            {
                logger.info("In the save() method");

                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                // A Transformer created with no output properties serializes the DOM to the file.
                // Any error is logged and not rethrown to the caller.
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource source = new DOMSource(document);
                StreamResult result = new StreamResult(new File(dataFilePath));
                transformer.transform(source, result);            
            }                    
            catch(Exception ex)
            {
                logger.error("Error in save() method", ex);
            }
	}
}
