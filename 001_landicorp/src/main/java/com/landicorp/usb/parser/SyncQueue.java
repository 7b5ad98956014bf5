package com.landicorp.usb.parser;

import java.util.LinkedList;
import java.util.Queue;

/****************************************************************************
模块描述: 实现基本的队列操作，包括加入，读取，清除操作等；
		操作线程同步。
*****************************************************************************/
public class SyncQueue<T>
{
	private Queue<T> queue = new LinkedList<T>();	
	/**
	 * The default depth is Integer.MAX_VALUE, so in practice increase never waits.
	 */
	private final int MAX_SIZE = Integer.MAX_VALUE;
	private int m_maxSize = MAX_SIZE; 

	/**
	 * 构造函数，使用缺省的最大队列深度，此时队列的最大深度是MAX_SIZE
	 * @return 无返回值
	 * @exception 无
	 * @see 无
	 */
    public SyncQueue()
	{
		m_maxSize = MAX_SIZE;
	}
    
	/**
	 * 构造函数，可以设置队列的最大深度
	 * @param[in]	MaxSize		队列最大深度
	 * @return 无返回值
	 * @exception 无
	 * @see 无
	 */
    public SyncQueue(int MaxSize)
	{
		// A depth of 0 or less makes increase always wait and then fail.
		m_maxSize = MaxSize;
	}
    /****************************************************************************
	Function Name	: increase
	Description		: 	增加一个新的节点
	Calls			: 	无
	Input			: 	T 要加入的新的队列元素
						w 等待时间 单位毫秒，0 表示无限等待
	Output			: 	无
	Return value	: 	true 加入成功
						false 失败
	Called By		:   无
	****************************************************************************/
    public synchronized boolean increase(T t,long w)
    {
    	// Waits while the queue is full. A w of 0 waits without limit. Otherwise a single wait
    	// lasting w or more returns false, and an earlier wakeup loops to wait the full w again.
    	while(queue.size() >= m_maxSize )
		{
    		try
			{
				long begin=System.currentTimeMillis();
				this.wait(w);
				if((w!=0)&&((System.currentTimeMillis()-begin)>=w))
				{
					return false;
				}     		
			}
    		catch ( InterruptedException e)
			{  //可能被提前激活，在此判断是否满足了情况，如果满足则同样可以返回成功
				// After an interrupt, the add still goes ahead if space has appeared.
				if(queue.size() >= m_maxSize ) 
				{
					return false;
				}
				break;
			}
		}
    	// LinkedList.offer always accepts, so this queue never takes the false branch.
    	if(queue.offer(t))
		{
			// notify wakes only one thread waiting on this monitor, either a blocked taker or a
			// producer.
			notify();
			return true;
		}
		else
		{
			return false;
		}
    }
    
    /****************************************************************************
	Function Name	: increase
	Description		: 	增加一个新的节点，需要无限等待
	Calls			: 	increase(T t,long w)
	Input			: 	T 要加入的新的队列元素
	Output			: 	无
	Return value	: 	true 加入成功
						false 失败
	Called By		: 无
	****************************************************************************/
    public boolean increase(T t)
    {
    	// Long.MAX_VALUE ms makes the timeout effectively unreachable.
    	return increase(t,Long.MAX_VALUE);
    }
 
    
    /****************************************************************************
	Function Name	: decrease
	Description		: 	删除一个节点
	Calls			: 	无
	Input			: 	w 等待时间 单位毫秒，0 表示无限等待
	Output			: 	T 返回的队列元素
	Return value	: 	队列元素，超时返回null
	Called By		: 无
	****************************************************************************/
    public synchronized T decrease(long w)
    {
    	// Same timeout rule as increase: 0 waits forever; otherwise it returns null once a wait of
    	// w ms has fully elapsed.
    	while(queue.size() <= 0 )
		{
    		try
			{
				long begin=System.currentTimeMillis();
				this.wait(w);
				if((w!=0)&&((System.currentTimeMillis()-begin)>=w))
				{
					return null;
				}    		
			}
    		catch ( InterruptedException e)
			{
				if(queue.size() <= 0 ) 
				{
					return null;
				}
				break;
			}
		}
    	T t = queue.poll();
    	// Wakes one producer that may be waiting for space.
    	notify();
    	return t;
    }   
    
    /****************************************************************************
	Function Name	: decrease
	Description		: 	删除一个节点,需要无限等待
	Calls			: 	decrease(long w)
	Input			: 	无
	Output			: 	T 返回的队列元素
	Return value	: 	无
	Called By		: 无
	****************************************************************************/
    public T decrease()
    {
    	return decrease(Long.MAX_VALUE);
    }
    /****************************************************************************
	Function Name	: getCurrentCount
	Description		: 	获得队列当前的大小
	Calls			: 	无
	Input			: 	无
	Output			: 	无
	Return value	: 	当前队列的大小
	Called By		: 无
	****************************************************************************/
    public synchronized int getCurrentCount()
    {
    	return queue.size();
    }
    
    /****************************************************************************
	Function Name	: getMaxCount
	Description		: 	获得队列最大深度
	Calls			: 	无
	Input			: 	无
	Output			: 	无
	Return value	: 	获得队列最大深度
	Called By		: 无
	****************************************************************************/
    public synchronized int getMaxCount()
    {
    	return m_maxSize;
    }
   
    /****************************************************************************
	Function Name	: clear
	Description		: 	清空队列
	Calls			: 	无
	Input			: 	无
	Output			: 	无
	Return value	: 	无
	Called By		: 无
	****************************************************************************/
    public synchronized void clear()
    {
    	queue.clear();
    	// Wakes only one waiter; others stay blocked until another notify.
    	notify();
    }
}
