// Stand-in for the Integration Server's remote server aliases: an alias NAME is configured on this machine
// by the system property remote.alias.NAME=host:port, and 'invoke' runs the service here on a copy of the pipeline,
// as if it had crossed the wire to the remote server.
package wm.server;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

public final class remote
 {
 public static final void getAliasValues ( IData pipeline )
  {
  IDataMap map = new IDataMap ( pipeline ) ;
  String value = System.getProperty ( "remote.alias." + map.getAsNonEmptyString ( "alias" ) ) ;
  if ( value == null ) return ;
  IDataMap values = new IDataMap() ;
  values.put ( "host" , value.substring ( 0 , value.lastIndexOf ( ':' ) ) ) ;
  values.put ( "port" , value.substring ( value.lastIndexOf ( ':' ) + 1 ) ) ;
  map.put ( "aliasValues" , values.getIData() ) ;
  }

 public static final IData invoke ( IData pipeline ) throws ServiceException
  {
  IData copy = IDataUtil.deepClone ( pipeline ) ;
  try
   {
   Service.doInvoke ( NSName.create ( new IDataMap ( copy ).getAsNonEmptyString ( "$service" ) ) , copy ) ;
   }
  catch ( ReflectiveOperationException e )
   {
   throw new ServiceException ( "UnknownService: " + e.getMessage() , "UnknownService" ) ;
   }
  catch ( Exception e )
   {
   throw new ServiceException ( e.getMessage() , e.getClass().getName() ) ;
   }
  return copy ;
  }
 }
