/*
 * Options for a PAdES document timestamp: the inherited TSA settings plus input and output
 * handlers and an optional owner password, which the generator uses to open an encrypted PDF.
 */
package it.sellatec.ellips.capi.pades;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.signature.TimeStampOptions;

public class PadesDtsTimeStampOptions extends TimeStampOptions{


	public PadesDtsTimeStampOptions() {
		super();
		
	}
	
	/**
	 * Copies only the four TSA settings; input, output and owner password always stay unset, and a
	 * null argument leaves everything unset.
	 */
	public PadesDtsTimeStampOptions(TimeStampOptions ts) {
		super();
		if (ts!=null) {
			this.setTSACertReq(ts.isTSACertReq());
			this.setTSADigestAlgorithm(ts.getTSADigestAlgorithm());
			this.setTSAPolicy(ts.getTSAPolicy());
			this.setTSAClient(ts.getTSAClient());
		}
		
	}
	
	private InputHandler input=null;
	private OutputHandler output=null;
	
	
	public InputHandler getInput() {
		return input;
	}
	public void setInput(InputHandler input) {
		this.input = input;
	}
	public OutputHandler getOutput() {
		return output;
	}
	public void setOutput(OutputHandler output) {
		this.output = output;
	}
	private String ownerPassword;


	public String getOwnerPassword() {
		return ownerPassword;
	}

	public void setOwnerPassword(String ownerPassword) {
		this.ownerPassword = ownerPassword;
	}
}
