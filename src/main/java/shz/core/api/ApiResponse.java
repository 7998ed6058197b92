package shz.core.api;

/**
 * api响应
 */
public interface ApiResponse {
}
