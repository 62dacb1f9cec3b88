/*
 * Carries the outcome of one processing step as a success flag plus an optional message. Both
 * fields stay mutable through the setters, so a caller can create a result first and fill in the
 * failure text later.
 */
package kd.scmc.im.business.helper.directTran;

import java.io.Serializable;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 此类实现一个处理结果，构造时需明确成功与否，如果处理不成功（即success=false）时也可以传入错误信息（msg) <br>
 *
 */
public class HandleResult implements Serializable
{
    /**
     * A fixed serial version keeps serialized results readable for as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;
    /** 是否处理成功 */
    private boolean success;
    /** 错误信息 */
    private String msg;

    /**
     * 构造一个结果类，构造时必须先明确是成功的还是失败的，如果失败需要通过setMsg传入失败的信息
     * 
     * @param success： 一般只用来传入成功与否，如果失败建议通过setMsg传入错误信息；成功的不用再传入成功信息。
     */
    public HandleResult(boolean success)
    {
        // The message stays null with this constructor until setMsg is called, so getMsg can
        // return null.
        this.success = success;
    }

    /**
     * 构造一个结果类，构造时必须先明确是成功的还是失败的，同时可以将操作的结果都传入
     * 
     * @param success： 成功或失败
     * @param msg： 成功或失败的相关描述或者错误描述
     */
    public HandleResult(boolean success, String msg)
    {
        this.success = success;
        this.msg = msg;
    }

    /**
     * 内部方法
     */
    @SdkDeprecated
    public boolean isSuccess()
    {
        return success;
    }

    /**
     * 设置是否处理成功，处理不成功需要设置错误信息（msg)
     * 
     * @param success 是否处理成功
     */
    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    /**
     * 内部方法
     */
    @SdkDeprecated
    public String getMsg()
    {
        return msg;
    }

    /**
     * 设置处理结果的信息，一般是失败的错误信息（没有错误的不用设置）
     * 
     * @param msg 处理结果信息
     */
    public void setMsg(String msg)
    {
        this.msg = msg;
    }

}
