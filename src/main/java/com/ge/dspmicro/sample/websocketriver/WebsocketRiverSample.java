package com.ge.dspmicro.sample.websocketriver;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;
import com.ge.dspmicro.machinegateway.types.PQuality;
import com.ge.dspmicro.machinegateway.types.PQuality.QualityEnum;
import com.ge.dspmicro.machinegateway.types.PTimestamp;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.websocketriver.send.api.IWebsocketSend;
import com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZMQ;

/**
 * Provides no service and ignores configuration.
 */
@Component(name = WebsocketRiverSample.SERVICE_PID,
        provide = {},
        configurationPolicy = ConfigurationPolicy.ignore)
public class WebsocketRiverSample implements Runnable {

    protected static final String SERVICE_PID = "com.ge.dspmicro.websocketriver.sample.send4";

    private static final Logger _logger = LoggerFactory.getLogger(WebsocketRiverSample.class);

    private IWebsocketSend wsRiverSend;

    private static final int RECEIVE_TIMEOUT = 5000;
    private static Object _syncLock = new Object();
    private TransferStatus transferStatus = null;
	private String zmq_config_file = System.getProperty("predix.home.dir") + "/appdata/zeromq_config.json";
	
	private org.zeromq.ZMQ.Context context;
	private org.zeromq.ZMQ.Socket mainSubscriber;
	private org.zeromq.ZMQ.Socket publisher;
        

    // ===========================================================
    // Methods
    // ===========================================================

    @Activate
    protected void activate(ComponentContext ctx) {

        if (_logger.isDebugEnabled()) {
            _logger.debug("Starting sample " + ctx.getBundleContext().getBundle().getSymbolicName());
        }
        // The socket exists before deactivate() can terminate its context. Activation returns at
        // once; receiving runs on its own thread, which alone uses and closes the socket.
        setZMQContext();
        // An empty prefix subscribes to every topic published on this local port.
        mainSubscriber = addNewZMQSubscriber("", "tcp://localhost:35698");
        new Thread(this).start();
    }

    @Deactivate
    protected void deactivate(ComponentContext ctx) {
    	// term() makes the receiver's recvStr() throw and waits until the receiver closed its socket.
    	context.term();

        if (_logger.isDebugEnabled()) {
            _logger.debug("Stopping sample " + ctx.getBundleContext().getBundle().getSymbolicName());
        }
    }

    @Reference
    protected void setWsRiverSend(IWebsocketSend sender){
        wsRiverSend = sender;
    }

    protected void unsetWsRiverSend(IWebsocketSend sender){
        wsRiverSend = null;
    }
    
    private void sendData(String name, Long timestamp, Double measure, Long qualityInt) throws IOException, URISyntaxException, InterruptedException{
    	
    	_logger.info("Running sendData...");
    	PQuality quality = null;
    	
    	System.out.println(qualityInt);
    	// Quality codes 0–3 map to their levels; any other value falls back to NOT_SUPPORTED.
    	switch(qualityInt.intValue()) {
    	case 0:
    		quality = new PQuality(QualityEnum.NOT_SUPPORTED);
    		break;
    	case 1:
    		quality = new PQuality(QualityEnum.BAD);
    		break;
    	case 2:
    		quality = new PQuality(QualityEnum.UNCERTAIN);
    		break;
    	case 3:
    		quality = new PQuality(QualityEnum.GOOD);
    		break;
    	default:
    		quality = new PQuality(QualityEnum.NOT_SUPPORTED);
    	}
        ByteArrayInputStream pDataInputStream = constructPData(name, timestamp, measure, quality.getQualityEnum());
        WebSocketRiverRequest request = new WebSocketRiverRequest();
        request.setData(pDataInputStream);
        _logger.info("Sending Data...");
        
        synchronized(_syncLock) {
			wsRiverSend.send(request);
			// Each send holds _syncLock and blocks this thread for up to RECEIVE_TIMEOUT ms unless another
			// thread notifies the lock, so datapoints go out at most one per wait.
			_syncLock.wait(RECEIVE_TIMEOUT);
		}
    }
    
	private ByteArrayInputStream constructPData(String name, Long timestamp, Double measure, QualityEnum quality) throws URISyntaxException, IOException {

		UUID id = UUID.randomUUID();
		
		PDataValue pDataValue = new PDataValue(name, id, new PEnvelope(measure), quality);
		pDataValue.setTimestamp(new PTimestamp(timestamp));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The single value is wrapped in brackets so the payload is a one-element JSON array.
		out.write('[');
		out.write(pDataValue.toBytes());
		out.write(']');
		
		return new ByteArrayInputStream(out.toByteArray());
	}
	
	private void setZMQContext() {
		context = org.zeromq.ZMQ.context(1);
	}
	
	private org.zeromq.ZMQ.Socket addNewZMQSubscriber(String subID, String address){
		 org.zeromq.ZMQ.Socket subscriber = context.socket(org.zeromq.ZMQ.SUB);
		 subscriber.connect(address);	
		 subscriber.subscribe(subID.getBytes(org.zeromq.ZMQ.CHARSET));	
		 
		 return subscriber;
	
	}
	private boolean closeZMQSubscriber(org.zeromq.ZMQ.Socket subscriber){
		 subscriber.close();
		 return true;
		 
	}

	private boolean exitZMQContext(org.zeromq.ZMQ.Socket subscriber){
		 boolean closed = closeZMQSubscriber(subscriber);
		 if(closed){
			 // The socket is closed before term(), since ZeroMQ's term() waits until all sockets
			 // of the context are closed.
			 context.term();
			 return true;
		 } else{
			 return false;
		 }
				 
	}
	
	
	@Override
	public void run() {
		
		try {
			
			JSONParser jsonParser = new JSONParser();

			while (!Thread.currentThread().isInterrupted()) {
				
			  // First frame is the topic; the JSON payload follows in the second
			  mainSubscriber.recvStr(); 
		      String contents = mainSubscriber.recvStr(); 
		      
			try {
			  JSONObject jsonObject = (JSONObject) jsonParser.parse(contents);
			  String name = (String) jsonObject.get("name");
			  JSONArray datapoints= (JSONArray) jsonObject.get("datapoints");
			  for( int i = 0; i < datapoints.size(); i++){
			       // Each datapoint must be [timestamp, measure, quality]. The JSON parser yields
			       // Long for integers and Double for decimals, so the measure is taken as a Number.
			       ArrayList datapoint = (ArrayList)datapoints.get(i);
				try {
			      sendData(name, (Long)datapoint.get(0), ((Number)datapoint.get(1)).doubleValue(),(Long)datapoint.get(2));
			      
			      _logger.info("Time Stamp: {}", datapoint.get(0));
			      _logger.info("Datapoint: {}", datapoint.get(1));
			      _logger.info("Quality: {}", datapoint.get(2));
			      
				} catch (Exception e) {
			    	  // A bad datapoint (wrong cast, missing entry, null quality, failed send) is
			    	  // logged and dropped, and the next one is tried.
			    	  _logger.error("Dropped a datapoint that could not be sent: " + datapoint, e);
			    	  continue;

		            }
			  }
			} catch (Exception e) {
				// A message that is not JSON or has no "datapoints" is dropped; receiving goes on.
				_logger.error("Dropped a message that could not be read: " + contents, e);
			}
			}
		} catch (Exception e) {
            // Reaching here ends the receive loop and the thread, as when deactivate() terminates
            // the context and recvStr() throws.
            _logger.error("Error encountered while attempting to send the data", e);


		} finally {
			closeZMQSubscriber(mainSubscriber);
		}


	}
	
}
