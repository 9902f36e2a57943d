/*
 * A checked exception with the four standard constructors, passing message and cause straight to
 * Exception. IdGenerator declares it as the signal that an id is logically invalid.
 */
package sacred.alliance.magic.module.id;

/**
 * 获取ID失败时,在getId后, 如果无法保证原始id与当前id的区别, 应该需要抛出此异常. 例如Id是id1,需要更新到id2.若更新到id2时出现异常,无法知道id2是否被数据库中其它id对应实体占用.
 * 在此种情况下应该抛出此异常.
 * 
 */
public class GetIdFailException extends Exception
{
    public GetIdFailException()
    {}

    public GetIdFailException(String errorMessage)
    {
        super(errorMessage);
    }

    public GetIdFailException(Throwable cause)
    {
        super(cause);
    }

    public GetIdFailException(String errorMessage, Throwable cause)
    {
        super(errorMessage, cause);
    }
}
