/*
 * Stand-in for the host's init service invocation, registered as the consumer of a business
 * queue. For each init message it creates the named service class, gives it the message, calls the
 * named method in a transaction, and publishes the service's result (or the failure of the call)
 * to the callback queue hrmp/hric_init_callback_queue.
 */
package kd.hr.hbp.business.init;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.init.InitOutParam;

public class InitServiceInvoker implements MessageConsumer {

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        InitInParam inParam;
        InitOutParam outParam;
        try {
            inParam = JSONUtils.cast((String) body, InitInParam.class);
        } catch (Exception e) {
            acker.discard(messageId);
            return;
        }
        try {
            IInitDomainService service = (IInitDomainService) Class.forName(inParam.getHandleClassName())
                    .getDeclaredConstructor().newInstance();
            service.init(inParam);
            Method method = findMethod(service.getClass(), inParam.getMethod());
            try (TXHandle tx = TX.required()) {
                try {
                    method.invoke(service);
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
            outParam = service.getInitOutParam();
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            outParam = new InitOutParam();
            outParam.setSuccess(false);
            outParam.addExtendInfo("errorMsg", String.valueOf(cause.getMessage()));
        }
        outParam.setExecTaskId(inParam.getExecTaskId());
        outParam.setBatchNumber(inParam.getBatchNumber());
        try {
            MQFactory.get().createSimplePublisher("hrmp", "hric_init_callback_queue").publish(JSONUtils.toString(outParam));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        acker.ack(messageId);
    }

    private Method findMethod(Class<?> clazz, String name) throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 0) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }
}
