package it.resis.elios4you.framework.data;

/********************************************************************************************
 * Singleton factory class for creating one and only one DataSet object shared by the 
 * application. <br>               
 *******************************************************************************************/

public class GlobalDataSet 
{	
	// tag for logger
    //--------------------------------------------------------------------------
    public static final String TAG = GlobalDataSet.class.getSimpleName();
		
	// global data set
	//--------------------------------------------------------------------------
	private DataSet dataSet = new DataSet();
	
	// static instance
	//--------------------------------------------------------------------------
	private static volatile GlobalDataSet instance;
	
    // allow to the world (in case!) to get the singleton instance
    //--------------------------------------------------------------------------
    public static GlobalDataSet getInstance()
    {
    	// The first check skips locking once the instance exists. The second check, inside the
    	// lock, stops two threads that both saw null from each creating an instance.
    	if (instance == null)
    	{
    		synchronized (GlobalDataSet.class)
    		{
    			if (instance == null)
    			{
    				instance = new GlobalDataSet();
    			}
    		}
    	}
    	return instance;
    }
    
    // allow to get the unique data set instance
    //--------------------------------------------------------------------------
	public DataSet getDataSet()
	{
		// Always the same DataSet object, created together with the singleton.
		return dataSet;
	}
}
