package it.sellatec.ellips.capi.datahandlers.builders;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.BytesInputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.FileInputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.StreamInputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.StreamOutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.TempFileOutputHandler;

/**
 * Fluent factory of input and output handlers. Sources for buildInput(): bytes, file or
 * stream (the first one set, in that order); targets for buildOutput(): a temporary file or a
 * stream. The security and URI exceptions are declared for sources opened over a network.
 */
public class DataHandlerBuilder {

    private InputStream inputStream;
    private OutputStream outputStream;
    private File file;
    private byte[] bytes;
    private String tempPrefix;
    private String tempSuffix;
    private boolean temp;

    public static DataHandlerBuilder get() {
        return new DataHandlerBuilder();
    }

    public DataHandlerBuilder setInputStream(InputStream in) {
        this.inputStream = in;
        return this;
    }

    public DataHandlerBuilder setOutputStream(OutputStream out) {
        this.outputStream = out;
        return this;
    }

    public DataHandlerBuilder setFile(File f) {
        this.file = f;
        return this;
    }

    public DataHandlerBuilder setBytes(byte[] data) {
        this.bytes = data;
        return this;
    }

    public DataHandlerBuilder setTemp(String prefix, String suffix) {
        this.temp = true;
        this.tempPrefix = prefix;
        this.tempSuffix = suffix;
        return this;
    }

    public InputHandler buildInput() throws CapiException, IOException, URISyntaxException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {
        if (bytes != null)
            return new BytesInputHandler(bytes);
        if (file != null) {
            if (!file.isFile())
                throw new CapiException("File not found: " + file, 1002);
            return new FileInputHandler(file);
        }
        if (inputStream != null)
            return new StreamInputHandler(inputStream);
        throw new CapiException("No input source set", 1001);
    }

    public OutputHandler buildOutput() throws CapiException, IOException, URISyntaxException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {
        if (temp)
            return new TempFileOutputHandler(tempPrefix, tempSuffix);
        if (outputStream != null)
            return new StreamOutputHandler(outputStream);
        throw new CapiException("No output target set", 1001);
    }
}
