/*
 * Exposes the example endpoints, each showing one starter feature. Login and the current user go
 * through AuthService; JSON and form echo show XSS escaping, /raw shows the @XssIgnore opt-out and
 * /valid a validated body; /biz and /boom throw so that the two kinds of exception reply can be
 * seen.
 */
package tech.evronor.etp.example;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tech.evronor.etp.auth.service.AuthService;
import tech.evronor.etp.auth.service.AuthUser;
import tech.evronor.etp.starter.exception.BizException;
import tech.evronor.etp.web.xss.XssIgnore;

/**
 * Lombok makes the constructor that injects the final authService field.
 */
@RestController
@RequiredArgsConstructor
@Tag(name = "example", description = "示例")
public class ExampleController {
    private final AuthService authService;

    public record Text(String text) {
    }

    public record Item(@NotBlank String name) {
    }

    @PostMapping("/login")
    @Operation(summary = "登录")
    public AuthUser login(@RequestParam String name) {
        // Every login gets the single role user, and no password is checked here.
        return authService.login(AuthUser.builder().userName(name).roles(List.of("user")).build());
    }

    @GetMapping("/me")
    @Operation(summary = "当前用户")
    public AuthUser me() {
        return authService.user();
    }

    @PostMapping("/echo")
    public Text echo(@RequestBody Text text) {
        return text;
    }

    @PostMapping("/form")
    public Text form(@RequestParam String text) {
        return new Text(text);
    }

    @XssIgnore
    @PostMapping("/raw")
    public Text raw(@RequestBody Text text) {
        return text;
    }

    @PostMapping("/open/echo")
    public Text openEcho(@RequestBody Text text) {
        return text;
    }

    @GetMapping("/biz")
    public void biz() {
        // Formats the message as the pattern with pen in place of %s.
        throw BizException.create("库存不足: %s", "pen");
    }

    @PostMapping("/valid")
    public Item valid(@Valid @RequestBody Item item) {
        return item;
    }

    @GetMapping("/boom")
    public void boom() {
        // An exception the app does not expect, used to show the generic error reply and the
        // alerts.
        throw new IllegalStateException("boom");
    }
}
