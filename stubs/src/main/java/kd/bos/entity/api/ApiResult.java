// Stand-in for the host platform's service result.
package kd.bos.entity.api;

public class ApiResult {
}
