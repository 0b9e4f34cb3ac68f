/*
 * Sends DSL definitions and transaction methods to the protocol invoker that can run them, and
 * builds fluent call strings from JSON for classes generated at run time. One lazily created
 * instance holds an ordered list of invokers, which the constructor fills with just the HTTP
 * invoker, plus a Gson parser. Each invoke variant asks the invokers in order whether they handle
 * the DSL and hands it to the first that does, or throws InvokeException if none does.
 * investigateNode turns a JSON tree into a chained call string, and createClass compiles such a
 * string into a generated class with Javassist.
 */
package com.ca.codesv.protocols.transaction.invoker;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.http.dsl.marshaller.CodeSvTypeFactory;
import com.ca.codesv.protocols.http.fluent.HttpTransactionVerificationBuilder;
import com.ca.codesv.protocols.transaction.ClassTxnDefinition;
import com.ca.codesv.protocols.transaction.TransactionException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

import org.apache.commons.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvokerFactory {

    private static Logger logger = LoggerFactory.getLogger(InvokerFactory.class);
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static InvokerFactory INSTANCE;
    /**
     * The order matters because the first invoker that accepts a DSL handles it and the search
     * stops there.
     */
    private List<Invoker> invokers = new ArrayList<>();
    /**
     * The CodeSvTypeFactory adapters shape how DSL JSON maps onto CodeSvDsl in invokeWithHttps.
     */
    private Gson gson = new GsonBuilder().registerTypeAdapterFactory(new CodeSvTypeFactory()).create();

    private InvokerFactory() {
        invokers.add(new HttpTransactionVerificationBuilder.HttpInvoker());
    }

    public static InvokerFactory getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new InvokerFactory();
        }

        return INSTANCE;
    }

    /**
     * Selects the invoker by the raw JSON tree rather than a parsed protocol, then passes the
     * class name through to it.
     */
    public void invoke(String className, JsonNode node) {
        logger.debug("Trying to find invoker for invocation of DSL");
        for (Invoker invoker : invokers) {
            if (invoker.canHandleProtocol(node)) {
                invoker.invoke(className, node);
                return;
            }
        }

        logger.error("No invoker could handle DSL file:\n {}", node);
        throw new InvokeException("There was no invoker that could handle DSL file:\n " + node);

    }

    /**
     * Same as invokeWithHttps with no HTTPS configuration.
     */
    public void invoke(String dsl) {
        invokeWithHttps(dsl, null);
    }

    /**
     * Creates a new instance of className through its no-argument constructor, calls the
     * definition's method on it with no arguments and returns what that method returns.
     */
    public Object invoke(ClassTxnDefinition definition, String className) {
        try {
            final Method method = definition.getMethod();
            // Lets the call reach a method that is not public.
            method.setAccessible(true);

            logger.info("Invoking transaction {} from class repository {}", definition.getTxnName(), className);
            return method.invoke(Class.forName(className).newInstance());
        } catch (IllegalAccessException e) {
            logger.error("Unable to invoke transaction {} from class {} because:\n{}", definition.getTxnName(), className, e);
            throw new TransactionException("Unable to invoke transaction " + definition.getTxnName() + " from class " + className, e);
        } catch (InstantiationException e) {
            logger.error("Unable to invoke transaction {} from class {} because:\n{}", definition.getTxnName(), className, e);
            throw new TransactionException("Unable to invoke transaction " + definition.getTxnName() + " from class " + className, e);
        } catch (InvocationTargetException e) {
            logger.error("Unable to invoke transaction {} from class {} because:\n{}", definition.getTxnName(), className, e);
            throw new TransactionException("Unable to invoke transaction " + definition.getTxnName() + " from class " + className, e);
        } catch (ClassNotFoundException e) {
            logger.error("Unable to invoke transaction {} from class {} because:\n{}", definition.getTxnName(), className, e);
            throw new TransactionException("Unable to invoke transaction " + definition.getTxnName() + " from class " + className, e);
        }

    }

    /**
     * Unlike the other invoke methods, this calls invokeHttpDefault on every registered invoker
     * with no protocol check, and it does not fail when the list is empty.
     */
    public void invokeDefault(String className, String method, String url) {
        logger.debug("Trying to find invoker for invocation of DSL");
        for (Invoker invoker : invokers) {
            invoker.invokeHttpDefault(className, method, url);
        }
    }

    public void invokeWithHttps(String dsl, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
        logger.debug("Trying to find invoker for invocation of DSL");
        // The DSL must parse into CodeSvDsl, because its protocol value is what selects the
        // invoker.
        CodeSvDsl codeSvDsl = gson.fromJson(dsl, CodeSvDsl.class);
        for (Invoker invoker : invokers) {
            if (invoker.canHandleProtocol(codeSvDsl.getProtocol())) {
                invoker.invoke(codeSvDsl, httpsConfig);
                return;
            }
        }

        logger.error("No invoker could handle DSL:\n {}", dsl);
        throw new InvokeException("There was no invoker that could handle DSL:\n " + dsl);
    }

    /**
     * Compiles methodCall into the body of a no-argument method of a new class and loads that
     * class. methodCall must be a statement that Javassist can compile without its closing
     * semicolon, or CannotCompileException is thrown.
     */
    public Class createClass(String className, StringBuffer methodCall) throws CannotCompileException {
        final ClassPool pool = ClassPool.getDefault();
        CtClass cc = pool.makeClass(className);

        StringBuffer wholeMethod = new StringBuffer();
        // For example, methodCall "run()" gives the source "public void virtualized() {run();}".
        wholeMethod.append("public void virtualized() {").append(methodCall).append(";}");

        cc.addMethod(CtMethod.make(wholeMethod.toString(), cc));
        return cc.toClass();
    }

    /**
     * Each field name becomes a method call whose arguments come from a recursive call on that
     * field's value. Each call closes its own parenthesis, so a child's result closes the "(" its
     * parent opened. With fluentInterface F, {"x":{"b":1,"c":2}} at level 1 gives x(Fb(1).Fc(2))).
     */
    public StringBuffer investigateNode(JsonNode node, int level, String fluentInterface){
        Iterator<String> iterator = node.fieldNames();
        StringBuffer buffer = new StringBuffer();
        while (iterator.hasNext()) {
            String fieldName = iterator.next();

            // A dot goes in only after a finished call, so sibling fields chain as a(..).b(..).
            if (buffer.length()>0 && buffer.charAt(buffer.length()-1) == ')')
                buffer.append(".");

            // Only fields of nodes at depth 2 get the fluentInterface prefix.
            if (level==2)
                buffer.append(fluentInterface);
            buffer.append(generateMethodName(fieldName));
            buffer.append("(");
            if (node.size()>=1){
                buffer.append(investigateNode(node.get(fieldName), level + 1, fluentInterface));
            }
        }

        // Leaf values such as numbers or quoted strings become the call argument. An empty string
        // leaf ("") is left out, so it yields an empty argument list.
        if (node.size()<1 && !node.toString().isEmpty() && !node.toString().equals("\"\""))
            buffer.append( node.toString());

        buffer.append(")");
        return buffer;

    }

    /**
     * Turns a space-separated field name into camel case: "get request" becomes "Get Request",
     * then "GetRequest", then "getRequest". An empty name throws ArrayIndexOutOfBoundsException at
     * chars[0].
     */
    public String generateMethodName(String fieldName){
        String methodName = WordUtils.capitalize(fieldName).replaceAll(" ", "");
        char[] chars = methodName.toCharArray();
        chars[0] = Character.toLowerCase(chars[0]);
        return new String(chars);
    }
}
