/*
 * A servlet filter that passes each HTTP request down the chain inside a wrapper, unless it is
 * already wrapped. The wrapper reads the whole body into a byte array and copies the parameter map
 * when it is built. After that, `getInputStream` and `getReader` can be called any number of
 * times, and each call starts a new stream over the same bytes. A second constructor can merge
 * extra values into the copied parameters, converting each value to a string array.
 */
package shz.spring.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.ContentCachingRequestWrapper;

import shz.core.IOHelp;
import shz.core.NullHelp;
import shz.core.PRException;
import shz.core.ToMap;
import shz.core.constant.ArrayConstant;

/**
 * 可重用 {@link HttpServletRequest}
 */
public final class ReusableRequestFilter implements Filter {
    @Override
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {
        // A request that is already wrapped goes through as is, so a second pass through this
        // filter does not read or copy anything again.
        if (servletRequest instanceof ReusableRequestWrapper) filterChain.doFilter(servletRequest, servletResponse);
        else filterChain.doFilter(new ReusableRequestWrapper((HttpServletRequest) servletRequest), servletResponse);
    }

    public static class ReusableRequestWrapper extends ContentCachingRequestWrapper {
        private final Charset charset;
        private final byte[] body;
        private Map<String, String[]> parameterMap;

        public ReusableRequestWrapper(final HttpServletRequest request) {
            super(request);
            // `getReader` decodes the cached body with this charset.
            this.charset = Charset.forName(getCharacterEncoding());
            // The parameters are fetched before the body stream is consumed. Under the servlet
            // spec, the parameters of a form POST are parsed from the body, so reading the stream
            // first could lose them.
            final Map<String, String[]> parameterMap = request.getParameterMap();
            try {
                this.body = IOHelp.read(request.getInputStream());
            } catch (final IOException e) {
                // The constructor declares no checked exceptions, so the `IOException` is rethrown
                // through `PRException.of`.
                throw PRException.of(e);
            }
            // The map is copied only when there are parameters. Otherwise the field stays null,
            // and every getter below treats that as having no parameters.
            if (NullHelp.nonEmpty(parameterMap)) {
                this.parameterMap = ToMap.<String, String[]>get(parameterMap.size()).build();
                this.parameterMap.putAll(parameterMap);
            }
        }
        public ReusableRequestWrapper(final HttpServletRequest request, final Map<String, Object> extraParams) {
            this(request);
            if (NullHelp.nonEmpty(extraParams)) {
                // The current map is kept here because the field is replaced on the next line.
                final Map<String, String[]> requestParams = parameterMap;
                // The new map is sized for both sources. For example, 2 request parameters plus 3
                // extras gives 5.
                this.parameterMap = ToMap.<String, String[]>get((NullHelp.nonEmpty(parameterMap) ? parameterMap.size() : 0) + extraParams.size()).build();
                if (NullHelp.nonEmpty(requestParams)) this.parameterMap.putAll(requestParams);
                // Extras are added after the request parameters, so an extra with the same name
                // replaces the request's value.
                extraParams.forEach(this::addParameter);
            }
        }

        protected void addParameter(final String name, final Object value) {
            // Null values are skipped. Other values become a one-element array, so the Integer 42
            // is stored as {"42"}.
            if (value != null) {
                if (value instanceof String[]) parameterMap.put(name, (String[]) value);
                else if (value instanceof String) parameterMap.put(name, new String[] {(String) value});
                else parameterMap.put(name, new String[] {String.valueOf(value)});
            }
        }

        @Override
        public final ServletInputStream getInputStream() {return new ReusableServletInputStream(body);}
        private final static class ReusableServletInputStream extends ServletInputStream {
            private final ByteArrayInputStream bais;
            private ReusableServletInputStream(final byte[] body) {this.bais = new ByteArrayInputStream(body);}

            @Override
            public boolean isFinished() {return false;}
            @Override
            public boolean isReady() {return false;}
            @Override
            public void setReadListener(final ReadListener readListener) {}
            @Override
            public int read() {return bais.read();}
        }

        @Override
        public byte[] getContentAsByteArray() {return body;}
        @Override
        public final BufferedReader getReader() {return IOHelp.getBr(getInputStream(), charset);}
        @Override
        public final String getParameter(final String name) {
            if (NullHelp.isEmpty(parameterMap)) return null;

            final String[] values = parameterMap.get(name);
            if (NullHelp.isEmpty(values)) return null;
            // Only the first value is returned. The result is null when the name is absent or its
            // array is empty.
            return values[0];
        }
        @Override
        public final Map<String, String[]> getParameterMap() {return NullHelp.isEmpty(parameterMap) ? Collections.emptyMap() : parameterMap;}
        @Override
        public final Enumeration<String> getParameterNames() {return Collections.enumeration(getParameterMap().keySet());}
        @Override
        public final String[] getParameterValues(final String name) {
            // An unknown name gives an empty array, never null.
            if (NullHelp.isEmpty(parameterMap)) return ArrayConstant.EMPTY_STRING_ARRAY;
            final String[] values = parameterMap.get(name);
            if (NullHelp.isEmpty(values)) return ArrayConstant.EMPTY_STRING_ARRAY;
            return values;
        }
    }
}
