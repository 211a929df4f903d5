// Stand-in for the host SDK's service marker interface.
package com.bytedance.ttgame.framework.module.spi;

public interface IService {
}
