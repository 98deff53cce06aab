package unnamed;

/**
 * TodayException.java
 *
 * Исключение приложения с сообщением об ошибке.
 */

public final class TodayException extends Exception
{
    // конструктор по умолчанию
    public TodayException()
    {}
    
	// конструктор - с сообщением
    public TodayException(String message)
    {
        super(message);
    }
}
