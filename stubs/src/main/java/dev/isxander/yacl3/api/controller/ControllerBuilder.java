// Stand-in for YACL's ControllerBuilder: what an option's controller is made from.
package dev.isxander.yacl3.api.controller;

public interface ControllerBuilder<T> {
}
