/*
 * Auto-reset event: a signal sent before waitFor is remembered, and waitFor returns on signal or
 * timeout, clearing the flag either way.
 */
package unnamed;

public class TEvent 
{
    private boolean signaled = false;
    
    public synchronized void waitFor(long timeout) 
    {
        if (!signaled) 
        {
           try {wait(timeout);} catch (Exception e) {};
        }
      	signaled = false;
    } 
    
    public synchronized void signal() 
    {
       signaled = true;  
       try {notifyAll();} catch (Exception e) {}; 
    }
    
}
